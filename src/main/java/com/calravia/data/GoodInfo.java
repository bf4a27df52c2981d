/*
 * Data holder for one goods item: id, name, type, points, float price and market price, image and
 * description. Several fields carry apiField values, such as goods_id for id and sub_title for
 * description.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class GoodInfo extends BaseModel {
    @ModelField(apiField = "goods_id")
    public long id;
    @ModelField
    public String type;
    @ModelField(apiField = "goods_name")
    public String name;
    @ModelField
    public int points;
    @ModelField
    public float price;
    @ModelField(apiField = "market_price")
    public float marketPrice;
    @ModelField(apiField = "images")
    public String image;
    @ModelField(apiField = "sub_title")
    public String description;
}
