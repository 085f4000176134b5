/*
 * Groups per-page stroke data under one device id; pages starts as an empty list.
 */
package com.example.pgbleex.bean;

import java.util.ArrayList;
import java.util.List;

public class PenStrockBean {

	public String device_id;
	
	public List<PenStrockDataBean> pages = new ArrayList<PenStrockDataBean>();
	
}
