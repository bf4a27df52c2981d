/*
 * Data holder for a city, with its areas carried in an areaList-tagged list.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

import java.util.List;

public class City extends BaseModel {
    @ModelField
    public long id;
    @ModelField
    public String name;
    @ModelField(apiField = "areaList")
    public List<Area> areas;
}
