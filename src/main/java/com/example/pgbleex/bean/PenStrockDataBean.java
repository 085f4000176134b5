/*
 * One page entry: an id plus the AppStroke rows that belong to it, starting as an empty list.
 */
package com.example.pgbleex.bean;

import com.example.pgbleex.database.AppStroke;

import java.util.ArrayList;
import java.util.List;

public class PenStrockDataBean {

	public String id;
	
	public List<AppStroke> strokes = new ArrayList<AppStroke>();
	
}
