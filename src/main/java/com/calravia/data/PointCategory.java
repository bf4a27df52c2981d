/*
 * Data holder for a points category with its id, name and count, tagged num. It nests two kinds of
 * child lists: sub-categories and the point items in the category. Each child list uses a nested
 * model class declared below.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

import java.util.List;

public class PointCategory extends BaseModel {
    @ModelField
    public long id;
    @ModelField
    public String name;
    @ModelField(apiField = "num")
    public int count;
    @ModelField(apiField = "sonCategoryList")
    public List<SubPointCategory> subPointCategories;
    @ModelField(apiField = "goodsList")
    public List<PointInfo> pointInfos;

    public int groupIndex;

    /**
     * One point item in the category; thumb and title are tagged onto image and name.
     */
    public static class PointInfo extends BaseModel {
        @ModelField
        public long id;
        @ModelField(apiField = "thumb")
        public String image;
        @ModelField(apiField = "title")
        public String name;
        @ModelField
        public int points;
        @ModelField(apiField = "market_price")
        public float marketPrice;
    }

    /**
     * A child category carrying only id, name and a count tagged num.
     */
    public static class SubPointCategory extends BaseModel {
        @ModelField
        public long id;
        @ModelField
        public String name;
        @ModelField(apiField = "num")
        public int count;
    }
}
