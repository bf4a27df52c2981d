/*
 * Keeps the items in one private list that backs getItemCount and binding. setData replaces the
 * list and redraws every row, while addData appends and reports only the new range. The final
 * onCreateViewHolder and onBindViewHolder hand subclasses an inflater and the model at the bound
 * position.
 */
package com.calravia.util;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over its own list of models. Subclasses create holders with the parent's
 * inflater and bind one model at a time.
 */
public abstract class RecyclerArrayAdapter<M, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	private final List<M> mData = new ArrayList<M>();

	/**
	 * Copies the items, so later changes to the caller's list don't show here. Null empties the
	 * adapter.
	 */
	public void setData(List<M> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends the items after the current ones. Null adds nothing.
	 */
	public void addData(List<M> data) {
		if (data == null || data.isEmpty()) {
			return;
		}
		int start = mData.size();
		mData.addAll(data);
		// Reports only the appended range. For example, 5 items plus 3 new ones is reported as 3
		// inserted at position 5, so the existing rows are not rebound.
		notifyItemRangeInserted(start, data.size());
	}

	public M getData(int position) {
		return mData.get(position);
	}

	/**
	 * Returns the backing list itself, not a copy. Changes made through it are not reported to the
	 * RecyclerView.
	 */
	public List<M> getData() {
		return mData;
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
		return onCreateViewHolder(parent, viewType, LayoutInflater.from(parent.getContext()));
	}

	@Override
	public final void onBindViewHolder(VH holder, int position) {
		onBindViewHolder(holder, position, mData.get(position));
	}

	public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater);

	public abstract void onBindViewHolder(VH holder, int position, M data);
}
