/*
 * Data holder for one exchange entry: title, date and color text, points, and count tagged as
 * quantity.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class ExchangeInfo extends BaseModel {
    @ModelField
    public String title;
    @ModelField
    public String date;
    @ModelField
    public String color;
    @ModelField
    public int points;
    @ModelField(apiField = "quantity")
    public int count;
}
