/*
 * Shows three tabs for one good whose detail arrives in the arguments as a Parcelable: the product
 * description as a web page, the product images as a list, and the seller's about text as a web
 * page. MyAdapter builds the three child fragments once in onCreate, and TabLayout takes its tab
 * titles from the adapter. FragmentImageList shows the images in a RecyclerView. A tap on an image
 * calls the parent's onClickImage with the whole image list and the tapped position, which opens
 * FragmentFullScreenImage at that image with the product title.
 */
package com.calravia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.ui.BaseFragment;

import com.huijifen.android.R;
import com.calravia.net.ApiGetGoodDetail;
import com.calravia.util.ModelViewHolder;
import com.calravia.util.RecyclerArrayAdapter;
import com.calravia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentGoodDetailImages extends BaseFragment implements View.OnClickListener {

    private static final String KEY_GOOD_DETAIL = "GOOD_DETAIL";

    private ApiGetGoodDetail.GoodDetail mGoodDetail;

    private MyAdapter mAdapter;

    public static FragmentGoodDetailImages newInstance(ApiGetGoodDetail.GoodDetail goodDetail) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_GOOD_DETAIL, goodDetail);
        FragmentGoodDetailImages fragment = new FragmentGoodDetailImages();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoodDetail = getArguments().getParcelable(KEY_GOOD_DETAIL);
        // The child fragment manager keeps the tab fragments nested under this one. MyAdapter
        // reads mGoodDetail in its constructor, so it must be made after mGoodDetail is set.
        mAdapter = new MyAdapter(getChildFragmentManager());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_good_detail_image, container, false);
        mViewPager = (ViewPager) content.findViewById(R.id.fragmentContent);
        mViewPager.setAdapter(mAdapter);
        // A limit of 3 with three pages keeps every tab alive while swiping.
        mViewPager.setOffscreenPageLimit(3);
        TabLayout tabLayout = (TabLayout) content.findViewById(R.id.tab);
        // Creates one tab per page, titled by getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
        content.findViewById(R.id.back).setOnClickListener(this);
        return content;
    }

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private ViewPager mViewPager;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewPager.setAdapter(null);
        mViewPager = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Three pages in a fixed order. mFragments and mTabs share the same index, so position 1 is
     * the image list with the product-images title.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragments;
        private List<String> mTabs;

        public MyAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<>(3);
            mTabs = new ArrayList<>(3);
            mFragments.add(FragmentWebview.newInstance(mGoodDetail.goodInfo.description));
            // The cast succeeds only if productImages is an ArrayList at runtime, because
            // FragmentImageList.newInstance takes an ArrayList.
            mFragments.add(FragmentImageList.newInstance((ArrayList<ApiGetGoodDetail.ImageInfo>)
                    mGoodDetail.goodInfo.productImages));
            mFragments.add(FragmentWebview.newInstance(mGoodDetail.sellerInfo.about));

            mTabs.add(getString(R.string.gooddetail_image_detail_product_info));
            mTabs.add(getString(R.string.gooddetail_image_detail_product_images));
            mTabs.add(getString(R.string.gooddetail_image_detail_seller_info));
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position);
        }
    }

    /**
     * A public static nested class can be recreated by the fragment manager through its
     * no-argument constructor. Its images come only from the arguments.
     */
    public static class FragmentImageList extends BaseFragment {

        private static final String KEY_IMAGES = "IMAGES";

        public static FragmentImageList newInstance(ArrayList<ApiGetGoodDetail.ImageInfo> images) {
            Bundle args = new Bundle();
            args.putParcelableArrayList(KEY_IMAGES, images);
            FragmentImageList fragment = new FragmentImageList();
            fragment.setArguments(args);
            return fragment;
        }

        private ImageAdapter mImageAdapter;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mImageAdapter = new ImageAdapter();
            List<ApiGetGoodDetail.ImageInfo> images = getArguments().getParcelableArrayList
                    (KEY_IMAGES);
            mImageAdapter.setData(images);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
        Bundle savedInstanceState) {
            // The list is built in code with no layout file, using the container's context for the
            // views.
            Context context = container.getContext();
            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(mImageAdapter);
            return recyclerView;
        }

        private class ImageAdapter extends RecyclerArrayAdapter<ApiGetGoodDetail.ImageInfo,
                ImageItem> {

            @Override
            public ImageItem onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater
                    inflater) {
                return new ImageItem(inflater.inflate(R.layout.listitem_image, parent, false));
            }

            @Override
            public void onBindViewHolder(ImageItem holder, int position,
                                         ApiGetGoodDetail.ImageInfo data) {
                holder.bind(data);
            }
        }

        private class ImageItem extends ModelViewHolder<ApiGetGoodDetail.ImageInfo> implements
                View.OnClickListener {

            private NetworkImageView mImage;

            public ImageItem(View itemView) {
                super(itemView);
                mImage = (NetworkImageView) itemView.findViewById(R.id.image);
                mImage.setOnClickListener(this);
            }

            @Override
            public void onBind(ApiGetGoodDetail.ImageInfo data) {
                mImage.setImageUri(data.url);
            }

            @Override
            public void onClick(View v) {
                ((FragmentGoodDetailImages) getParentFragment())
                        .onClickImage(mImageAdapter.getData(), getAdapterPosition());
            }
        }
    }

    /**
     * Collects one URL per image, in list order. Tapping the third of four images gives pos 2, and
     * the full-screen view opens showing "3/4".
     */
    private void onClickImage(List<ApiGetGoodDetail.ImageInfo> images, int pos) {
        ArrayList<String> urls = new ArrayList<>(images.size());
        for (ApiGetGoodDetail.ImageInfo image : images) {
            urls.add(image.url);
        }
        UiUtils.showSubFragment(this, FragmentFullScreenImage.newInstance(mGoodDetail.goodInfo
                .title, pos, urls));
    }
}
