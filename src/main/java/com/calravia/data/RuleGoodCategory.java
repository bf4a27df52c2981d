/*
 * Data holder for a goods category with id, name and a count tagged num. Its child categories use
 * the nested SubGoodCategory class, tagged goodsSonCategoryList.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

import java.util.List;

public class RuleGoodCategory extends BaseModel {
    @ModelField
    public long id;
    @ModelField
    public String name;
    @ModelField(apiField = "num")
    public int count;
    @ModelField(apiField = "goodsSonCategoryList")
    public List<SubGoodCategory> subGoodCategories;

    public boolean selected;

    public static class SubGoodCategory extends BaseModel {
        @ModelField
        public long id;
        @ModelField
        public String name;
        @ModelField(apiField = "num")
        public int count;
    }
}
