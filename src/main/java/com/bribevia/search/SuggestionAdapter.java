/*
 * Shows the given names as a one-line dropdown through a plain ArrayAdapter.
 */
package com.bribevia.search;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 关键字输入框的提示适配器，每项为 " 城市, 名称"。ArrayAdapter 自带的过滤器按整串或其中
 * 以空格分开的词的前缀匹配输入。
 */
public class SuggestionAdapter extends ArrayAdapter<String> {

	public SuggestionAdapter(Context context, List<String> names) {
		super(context, android.R.layout.simple_dropdown_item_1line, names);
	}
}
