/*
 * Base for RecyclerView holders: bind stores the item in data before onBind runs, so subclasses
 * can read either.
 */
package com.calravia.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ModelViewHolder<M> extends RecyclerView.ViewHolder {
	protected M data;
	public ModelViewHolder(View itemView) {
		super(itemView);
	}
	public final void bind(M data){
		this.data = data;
		onBind(data);
	}
	
	public abstract void onBind(M data);
}
