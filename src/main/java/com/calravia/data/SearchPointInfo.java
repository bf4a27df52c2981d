/*
 * Data holder for one point search result: id, image tagged thumb, name tagged title, int points,
 * and a float market price.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class SearchPointInfo extends BaseModel {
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
