/*
 * Data holder for one goods search result. Image, name and description come from fields tagged
 * thumb, title and sub_title, alongside the id and the float price and market price.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class SearchGoodInfo extends BaseModel {
    @ModelField(apiField = "thumb")
    public String image;
    @ModelField
    public long id;
    @ModelField(apiField = "title")
    public String name;
    @ModelField(apiField = "sub_title")
    public String description;
    @ModelField
    public float price;
    @ModelField(apiField = "market_price")
    public float marketPrice;
}
