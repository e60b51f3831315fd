package com.solvadex.zmartremote.pro.util;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list that reports one cell more than the list holds: the grids draw their
 * "add" cell at position list.size(). Subclasses supply getView.
 */
public abstract class ZRListAdapter<T> extends BaseAdapter {
	private List<T> list;

	public ZRListAdapter(List<T> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// An empty list still reports one cell, the add cell.
		return list.size() + 1;
	}

	/**
	 * Null for the trailing "add" cell.
	 */
	@Override
	public T getItem(int position) {
		return position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the list changes.
		return position;
	}
}
