/*
 * Data holder for a points entry: points, a time string tagged date, and a shop name tagged
 * shop_name.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class PointRecord extends BaseModel {
    @ModelField
    public int points;
    @ModelField(apiField = "date")
    public String time;
    @ModelField(apiField = "shop_name")
    public String shopName;
}
