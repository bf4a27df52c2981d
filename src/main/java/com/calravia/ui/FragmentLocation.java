/*
 * Shows a grid of cities and their areas, and saves the one the user taps as the current location
 * in WhxStorage before popping the back stack. Cities come from an ApiGetCitys request.
 * onApiSucceed stores them, passes them to the adapter, and then matches the name reported by
 * LocationHelper against them to fill the header. The adapter flattens the list: position 0 is the
 * search header, each city is a full-width group row, and each of its areas follows in one column.
 * Typing filters the list on a background task, and the reply is applied only if the filter has
 * not changed since. If the view is torn down while no location was ever stored or chosen, the
 * host activity finishes as well.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.task.MessageLoop;
import ashy.earl.task.RunAndReplyTask;
import ashy.earl.task.TaskManager;
import ashy.earl.ui.BaseFragment;
import ashy.earl.widget.LoadingLayout;

import com.huijifen.android.R;
import com.calravia.data.Area;
import com.calravia.data.City;
import com.calravia.data.Location;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetCitys;
import com.calravia.util.LocationHelper;
import com.calravia.util.ModelViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentLocation extends BaseFragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, LocationHelper.OnLocationChangedListener {
	/**
	 * Request id shared by cancelApi and apiManager.request, so a refresh drops any cities request
	 * still pending before it sends a new one.
	 */
	private static final int API_GET_CITIES = 1;
	/**
	 * Grid width in columns: header and city rows take all three, area rows take one, so three
	 * areas fit on each line.
	 */
	private static final int GRID_SPAN_COUNT = 3;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MyAdapter();
		mLocationHelper = LocationHelper.getInstance();
		mWhxStorage = WhxStorage.getInstance();
        // Read once here. Null means no location has been chosen yet, and both the title text and
        // onDestroyView test for it.
        mFinalLocation = mWhxStorage.getCurrentLocation();
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_location, container, false);
		mLoadingLayout = (LoadingLayout) root.findViewById(R.id.loadingLayout);
		mLoadingLayout.setRefreshListener(this);
		root.findViewById(R.id.close).setOnClickListener(this);
        TextView title = (TextView) root.findViewById(R.id.title);
        if (mFinalLocation == null){
            title.setText(R.string.location_unknow);
        } else {
            title.setText(getString(R.string.location_current, mFinalLocation.city));
        }
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), GRID_SPAN_COUNT);
		gridLayoutManager.setSpanSizeLookup(new MySpansizeLookup());
		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.setAdapter(mAdapter);
		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The loading view stays up until onApiSucceed or onApiError switches it. The listener is
		// added before getLastCity is read, so a fix reported after refreshLocation still reaches
		// onLocationChanged.
		mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.loadingView);
		loadData();
		mLocationHelper.addOnLocationChangedListener(this);
		mLocationCity = mLocationHelper.getLastCity();
		mLocationHelper.refreshLocation();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			getFragmentManager().popBackStack();
			break;
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving without any stored or chosen location also finishes the activity. A pick made
        // through setCurrentLocation makes this non-null before its popBackStack.
        if (mFinalLocation == null) {
            getActivity().finish();
        }
        // Matches the add in onViewCreated, so location callbacks stop once the view is gone.
        mLocationHelper.removeOnLocationChangedListener(this);
    }

    @Override
	public void onRefresh() {
		// Only the error view is swapped for the loading view. A pull-to-refresh over the list
		// keeps the list on screen while it reloads.
		if (mLoadingLayout.getDisplayState() == LoadingLayout.DisplayState.errorView) {
			mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.loadingView);
		}
		loadData();
	}
	

	@Override
	public void onApiSucceed(int type, ApiBase<?> api, Object result) {
		mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.mainView);
		List<City> cities = (List<City>) result;
		// setData also clears any active filter. Matching the located city must come after it,
		// because the match reads the adapter's data.
		mWhxStorage.setCities(cities);
		mAdapter.setData(cities);
		updateLocatonCity();
	}
	@Override
	public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
		mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.errorView);
	}
	@Override
	public void onLocationChanged(String province, String city, String district) {
		// If the cities have not arrived yet, the match below finds nothing, and onApiSucceed
		// repeats it once they do.
		mLocationCity = city;
		updateLocatonCity();
	}

	private void loadData() {
		cancelApi(API_GET_CITIES);
		apiManager.request(new ApiGetCitys(), API_GET_CITIES, this);
	}
			
	/**
	 * The match is an exact name comparison. getItemCount is zero only before the first setData;
	 * after that the loop decides. When the name is empty or matches no city, the header keeps its
	 * progress bar.
	 */
	private void updateLocatonCity() {
		City locationCity;
		if (!TextUtils.isEmpty(mLocationCity) && mAdapter.getItemCount() != 0) {
			locationCity = null;
			for (City c : mAdapter.getData()) {
				if (c.name.equals(mLocationCity)) {
					locationCity = c;
					break;
				}
			}
			if (locationCity != null) {
				mAdapter.updateLocationCity(locationCity);
			}
		}		
	}

	/**
	 * Reuses the stored Location object when there is one. Choosing a city without an area sets
	 * district to null and districtId to -1, so an older area choice does not carry over.
	 */
	private void setCurrentLocation(City city, Area area) {
        if (mFinalLocation == null) {
            mFinalLocation = new Location();
        }
	    mFinalLocation.city = city.name;
        mFinalLocation.cityId = city.id;
        if (area != null) {
            mFinalLocation.district = area.name;
            mFinalLocation.districtId = area.id;
        } else {
            mFinalLocation.district = null;
            mFinalLocation.districtId = -1L;
        }
        mWhxStorage.setCurrentLocation(mFinalLocation);
        getFragmentManager().popBackStack();
	}
	/**
	 * Adapter that maps adapter positions to cities and areas through mItemInfos. Example: city A
	 * with two areas and city B with none gives position 0 header, 1 A, 2 and 3 A's areas, 4 B, so
	 * mSize is 2 + 1 + 2 = 5.
	 */
	private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
				implements RunAndReplyTask.TaskHandler, RunAndReplyTask.ResultHandler {
		private static final int TYPE_HEADER = 1;
		private static final int TYPE_GROUP = 2;
		private static final int TYPE_ITEM = 3;
		private List<City> mData = new ArrayList<>();
		/**
		 * Null while no filter is active. When non-null, binding and getCity read cities from it
		 * instead of mData.
		 */
		private List<City> mFilteredData = new ArrayList<>();
		private SparseArray<ItemInfo> mItemInfos = new SparseArray<>();
		private LayoutInflater mInflater;
		private int mSize;
		private String mFilter;
		private String mHighlightFilter;
		/**
		 * Most recently created header holder, kept so updateLocationCity can refresh it without a
		 * full rebind.
		 */
		private HeaderVh mHeaderVh;
		private City mLocationCity;
		private List<City> mFilterCache = new ArrayList<>();
		
		public List<City> getData() {
			return mData;
		}
		public void setFilter(String filter) {
			// A repeat of the current text does nothing. An empty filter shows mData again
			// straight away, with no background task.
			if (!filter.equals(mFilter)) {
				mFilter = filter;
				// Red font tag wrapped around the filter; getHighlightText swaps it in for each
				// match.
				mHighlightFilter = String.format(Locale.CHINA,
						"<font color='red'>%s</font>", filter);
				if (TextUtils.isEmpty(mFilter)) {
					mFilteredData = null;
					mHighlightFilter = null;
					recountAndNotify(mData);
				} else {
					// The background task iterates mFilterCache, a new copy of mData each time, so
					// neither a later setData nor a newer filter changes the list it walks.
					mFilterCache = new ArrayList<>(mData);
					// The filter string is both the task's params and rst.requestArgs. onResult
					// compares that against mFilter, so only the newest request can apply its
					// result.
					RunAndReplyTask task = new RunAndReplyTask(0, filter, this, 0, this, MessageLoop.current());
					TaskManager.getInstance().postTask(TaskManager.Intent.BACKGROUND, task);
				}				
			}
		}
		public CharSequence getHighlightText(String s) {
			// Every occurrence of the filter is replaced and the text parsed as HTML. With filter
			// "an", "Tian" becomes "Ti" followed by a red "an". With no filter, s is returned
			// unchanged.
			return mHighlightFilter != null ? Html.fromHtml(s.replace(mFilter, mHighlightFilter)) : s;
		}
		public void updateLocationCity(City city) {
			// Stored so a header bound later also shows the city, and pushed to an existing header
			// at once.
			mLocationCity = city;
			if (mHeaderVh != null) {
				mHeaderVh.updateLocaton(city);
			}
		}
		
		@Override
		public void onResult(int type, RunAndReplyTask.Result<?, ?> rst) {
			// A result for a filter that has since changed or been cleared is dropped.
			if (!rst.requestArgs.equals(mFilter)) {
				return;
			}
			List<City> filterResult = (List<City>) rst.okRst;
			setFilteredData(filterResult);
		}

		@Override
		public RunAndReplyTask.Result<?, ?> onHandleTask(int type, Object params) throws Throwable {
			City city;
			Area area;
			boolean matches;
			List<City> filterResult = new ArrayList<>();
			String filter = (String) params;
			for (City c : mFilterCache) {
				matches = false;
				city = new City();
				if (c.name.contains(filter)) {
					matches = true;
				}
				if (c.areas != null) {
					city.areas = new ArrayList<>(c.areas.size());
					for (Area a : c.areas) {
						if (a.name.contains(filter)) {
							matches = true;
							area = new Area();
							area.name = a.name;
							area.id = a.id;
							city.areas.add(area);
						}
					}
				}
				if (matches) {
					city.id = c.id;
					city.name = c.name;
					filterResult.add(city);
				}
			}
			return RunAndReplyTask.Result.newOk(filterResult);
		}
		
		/**
		 * Resets the filter, so a header bound afterwards gets a null filter and clears its search
		 * text. Null data leaves an empty list with just the header.
		 */
		public void setData(List<City> data) {
			mData.clear();
			mFilter = null;
			mHighlightFilter = null;
			mFilteredData = null;
			if (data != null) {
				mData.addAll(data);
			}
			recountAndNotify(mData);
		}
		
		private void recountAndNotify(List<City> data) {
			mItemInfos.clear();
			// The extra 1 is the header. Positions therefore start at 1, and each city's area
			// positions follow its own position directly.
			mSize =  data.size() + 1;
			int position = 1;
			for (int i = 0, n = data.size(); i < n; i++) {
				City c = data.get(i);
				mItemInfos.put(position, new ItemInfo(i));
				position++;
				if (c.areas != null) {
					mSize += c.areas.size();
					for (int j = 0, m = c.areas.size(); j < m; j++) {
						mItemInfos.put(position, new ItemInfo(i, j));
						position++;
					}
				}
			}
			notifyDataSetChanged();
		}
		public void setFilteredData(List<City> data) {
			mFilteredData = data;
			recountAndNotify(mFilteredData);
		}
		
		
		

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Created from the first parent's context and reused for every holder after that.
			if (mInflater == null) {
				mInflater = LayoutInflater.from(parent.getContext());
			}
			RecyclerView.ViewHolder vh = null;
			switch (viewType) {
			case TYPE_HEADER:
				mHeaderVh = new HeaderVh(mInflater.inflate(R.layout.header_location, parent, false));
				vh = mHeaderVh;
				break;
			case TYPE_GROUP:
				vh = new GroupVh(mInflater.inflate(R.layout.griditem_location_group, parent, false));
				break;
			case TYPE_ITEM:
				vh = new ItemVh(mInflater.inflate(R.layout.griditem_location, parent, false));
				break;
			}
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Binding the current filter lets an empty one clear the search box. A matched city is
			// reapplied because a newly created header starts without it.
			if (position == 0) {
				HeaderVh headerVh = (HeaderVh) holder;
				headerVh.bind(mFilter);
				if (mLocationCity != null) {
					headerVh.updateLocaton(mLocationCity);
				}
			} else {
				ItemInfo itemInfo = mItemInfos.get(position);
				City city;
				// Group indexes refer to whichever list recountAndNotify last counted, so the
				// lookup must use the same list.
				if (mFilteredData != null) {
					city = mFilteredData.get(itemInfo.group);
				} else {
					city = mData.get(itemInfo.group);
				}
				if (itemInfo.isGroup) {
					GroupVh groupVh = (GroupVh) holder;
					groupVh.bind(city);
				} else {
					Area area = city.areas.get(itemInfo.item);
					ItemVh itemVh = (ItemVh) holder;
					itemVh.bind(area);
				}
			}
		}
		
		/**
		 * Area holders do not keep their city, so ItemVh resolves its position back to the owning
		 * city here.
		 */
		public City getCity(int position) {
			ItemInfo itemInfo = mItemInfos.get(position);
			City city;
			if (mFilteredData != null) {
				city = mFilteredData.get(itemInfo.group);
			} else {
				city = mData.get(itemInfo.group);
			}
			return city;
			
		}

		@Override
		public int getItemCount() {
			return mSize;
		}

		@Override
		public int getItemViewType(int position) {
			int type;
			if (position == 0) {
				type = TYPE_HEADER;
			} else {
				ItemInfo itemInfo = mItemInfos.get(position);
				type = itemInfo.isGroup ? TYPE_GROUP : TYPE_ITEM;
			}
			return type;
		}
		
	    /**
	     * group indexes the current city list. item indexes that city's areas, and is -1 on a city
	     * row.
	     */
	    private class ItemInfo {
	    	public final boolean isGroup;
			public final int group;
			public final int item;
	    	public ItemInfo(int group) {
				isGroup = true;
	    		this.group = group;
				item = -1;
			}
			public ItemInfo(int group, int item) {
				isGroup = false;
				this.group = group;
				this.item = item;
			}
	    }
	}

    /**
     * Full width for the header and city rows, one column for each area.
     */
    private class MySpansizeLookup extends GridLayoutManager.SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			int size;
			switch (mAdapter.getItemViewType(position)) {
			case MyAdapter.TYPE_HEADER:
			case MyAdapter.TYPE_GROUP:
				size = GRID_SPAN_COUNT;
				break;
			default:
				size = 1;
			}
			return size;
		}
    }
	/**
	 * Header with the search box and the located city name. Tapping the name chooses mAdapter's
	 * matched city with no area.
	 */
	private class HeaderVh extends ModelViewHolder<String> implements TextWatcher, View.OnClickListener {
		private TextView mLocation;
		private View mProgressbar;
		private EditText mSearch;
		private String bindFilter;
		public HeaderVh(View itemView) {
			super(itemView);
			mLocation = (TextView) itemView.findViewById(R.id.name);
			mLocation.setOnClickListener(this);
			mProgressbar = itemView.findViewById(R.id.progressBar);
			mSearch = (EditText) itemView.findViewById(R.id.searchEdit);
			mSearch.addTextChangedListener(this);
		}
		
		public void updateLocaton(City city) {
			mLocation.setVisibility(View.VISIBLE);
			mLocation.setText(city.name);
			mProgressbar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onBind(String data) {
			if (TextUtils.isEmpty(data)) {
				// The watcher is detached while the text is cleared, so the clear does not call
				// setFilter again. It is then attached again.
				mSearch.removeTextChangedListener(this);
				mSearch.setText(null);
				mSearch.addTextChangedListener(this);
				mSearch.requestFocus();
			} else {
				mSearch.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit. setFilter ignores text equal to the current filter.
			mAdapter.setFilter(s.toString());
		}

		@Override
		public void onClick(View v) {
            setCurrentLocation(mAdapter.mLocationCity, null);
		}
	}

	private class GroupVh extends ModelViewHolder<City> implements View.OnClickListener{
		private TextView mName;
		private TextView mCount;
		public GroupVh(View itemView) {
			super(itemView);
			mName = (TextView) itemView.findViewById(R.id.city);
			mCount = (TextView) itemView.findViewById(R.id.count);
			itemView.setOnClickListener(this);
		}
		
		@Override
		public void onBind(City data) {
			mName.setText(mAdapter.getHighlightText(data.name));
			// Counts the areas in the list being shown, so a filtered city shows only its matching
			// areas; a null list counts as 0.
			mCount.setText(getString(R.string.location_group_count,
                    data.areas == null ? 0 : data.areas.size()));
			
		}
		@Override
		public void onClick(View v) {
            setCurrentLocation(data, null);
		}
		
	}
	private class ItemVh extends ModelViewHolder<Area> implements View.OnClickListener{
		private TextView mName;

		public ItemVh(View itemView) {
			super(itemView);
			mName = (TextView) itemView.findViewById(R.id.name);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onBind(Area data) {
			mName.setText(mAdapter.getHighlightText(data.name));
			
		}
		@Override
		public void onClick(View v) {
			// The adapter position maps back through mItemInfos to the city that owns this area.
			City city = mAdapter.getCity(getAdapterPosition());
            setCurrentLocation(city, data);
		}
		
	}

	private LoadingLayout mLoadingLayout;
	private MyAdapter mAdapter;
	private WhxStorage mWhxStorage;
	private LocationHelper mLocationHelper;
	/**
	 * City name last reported by LocationHelper; the adapter's mLocationCity holds the matched
	 * City object.
	 */
	private String mLocationCity;
    private Location mFinalLocation;
}
