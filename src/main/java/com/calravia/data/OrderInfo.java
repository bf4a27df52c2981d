/*
 * Data holder for one order: the address parts, the point-goods id, name, image, count and
 * pricing, contact details, and a color choice typed as ApiGetPointGoodDetail.ColorInfo. Every
 * field is tagged @ModelField without an apiField value.
 */
package com.calravia.data;

import ashy.earl.data.BaseModel;

import com.calravia.net.ApiGetPointGoodDetail;

public class OrderInfo extends BaseModel {
    @ModelField
    public String sheng;
    @ModelField
    public String city;
    @ModelField
    public String area;
    @ModelField
    public long pointGoodId;
    @ModelField
    public String image;
    @ModelField
    public String name;
    @ModelField
    public int count;
    @ModelField
    public String phone;
    @ModelField
    public String contactor;
    @ModelField
    public String detailAddress;
    @ModelField
    public String postcode;
    @ModelField
    public String no;
    @ModelField
    public int points;
    @ModelField
    public float price;
    @ModelField
    public ApiGetPointGoodDetail.ColorInfo colorInfo;
    @ModelField
    public String common;
}
