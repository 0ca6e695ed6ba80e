/*
 * Builds one month's grid. The constructor picks the month to show and counts the blank cells
 * before day 1, and getCount and getView map each position to a day. setSignStatus supplies
 * yyyy-MM-dd strings, and matching days get a colored background.
 */
package com.jalnorio.jpushdemo.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 一个月的日历格子（周日在前），月初之前留空；已签到的日期加底色，今天用红字
 */
public class CalendarAdapter extends BaseAdapter {

	private Context context;
	private int showYear, showMonth;
	private int firstWeekDay;// 1号之前的空格数
	private int daysOfMonth;
	private int current = -1;// 今天所在的格子
	private List<String> signDates = new ArrayList<String>();

	public CalendarAdapter(Context context, Resources res, int jumpMonth, int jumpYear,
			int year_c, int month_c, int day_c) {
		this.context = context;
		Calendar cal = Calendar.getInstance();
		// Clearing first drops the current time fields, so only the date set next counts.
		cal.clear();
		// Month is zero-based and Calendar rolls over: month_c 12 with jumpMonth 1 gives index 12,
		// which becomes January of the next year.
		cal.set(year_c + jumpYear, month_c - 1 + jumpMonth, 1);
		showYear = cal.get(Calendar.YEAR);
		showMonth = cal.get(Calendar.MONTH) + 1;
		firstWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
		daysOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (showYear == year_c && showMonth == month_c) {
			// Example: if the 1st falls on a Wednesday, firstWeekDay is 3, so day_c 15 sits at
			// cell 3 + 15 - 1 = 17.
			current = firstWeekDay + day_c - 1;
		}
	}

	public void setSignStatus(List<String> dates) {
		signDates = dates;
		notifyDataSetChanged();
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}

	public int getCurrent() {
		return current;
	}

	@Override
	public int getCount() {
		return firstWeekDay + daysOfMonth;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_calendar, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_day);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_num);
		// Inverse of the constructor's mapping: cell 17 with firstWeekDay 3 is day 15, and cells
		// before the 1st give values below 1.
		int day = position - firstWeekDay + 1;
		if (day < 1) {
			tv.setText("");
			iv.setBackgroundColor(0);
			return convertView;
		}
		tv.setText(String.valueOf(day));
		tv.setTextColor(position == current ? 0xffe53935 : 0xff333333);
		String date = String.format(Locale.CHINA, "%04d-%02d-%02d", showYear, showMonth, day);
		iv.setBackgroundColor(signDates != null && signDates.contains(date) ? 0xffffcc80 : 0);
		return convertView;
	}
}
