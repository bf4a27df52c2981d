/*
 * Data holder for a goods category's id, name and an image string tagged images.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

public class GoodCategory extends BaseModel {
    @ModelField
    public long id;
    @ModelField
    public String name;
    @ModelField(apiField = "images")
    public String image;
}
