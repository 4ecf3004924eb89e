/*
 * Shows the files listed by TagsDB as a grid of three thumbnails per list row. The file list is
 * fetched on a background thread and handed to the UI thread, which hides the loader and installs
 * the adapter; until then mAdapter is null. The scroll listener pauses the adapter during a fling
 * so no images are requested, and resuming rebinds the visible rows so they load.
 */
package com.zallanix.imagecleaner.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zallanix.imagecleaner.App;
import com.zallanix.imagecleaner.Pref;
import com.zallanix.imagecleaner.R;
import com.zallanix.imagecleaner.db.TagsDB;
import com.zallanix.imagecleaner.utils.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GalleryFragment extends Fragment {
    private TagsDB mTagsDB;

    private ListView mList;
    private GalleryListAdapter mAdapter;
    private View mLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.frag_gallery, container, false);

        Pref.setPrefBoolean("seen_gallery_tip", true);

        mList=v.findViewById(R.id.list);
        mList.setOnScrollListener(new AbsListView .OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // mAdapter stays null until the background load finishes, so scrolling before then
                // is ignored.
                if (null != mAdapter) {
                    // Skip image loading while flinging
                    if (AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState)
                        mAdapter.pause();
                    else
                        mAdapter.resume();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mLoader=v.findViewById(R.id.loading_progress);

        // Must be assigned before loadContent, whose thread reads mTagsDB.
        mTagsDB = ((App) getActivity().getApplication()).getTagsDB();

        loadContent();

        return v;
    }

    private void loadContent() {
        new Thread(new Runnable() {
            ArrayList<String> files = null;

            @Override
            public void run() {
                // Runs off the UI thread; the result is kept in the field so the posted Runnable
                // can read it.
                files = mTagsDB.getFiles(null);
                // Read once: the fragment can detach between two getActivity calls.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadContentDone(files);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The fragment may have detached between posting and running, so a missing activity drops the
     * result.
     */
    private void onLoadContentDone(ArrayList<String> files) {
        if (getActivity() != null) {
            mLoader.setVisibility(View.GONE);

            mAdapter = new GalleryListAdapter(getActivity(), files);
            mList.setAdapter(mAdapter);
        }
    }

    private class GalleryListAdapter extends BaseAdapter {
        private boolean mPaused;
        private LayoutInflater mInflater;
        private ArrayList<String> mFiles;

        public GalleryListAdapter(Context context, ArrayList<String> files) {
            mInflater = LayoutInflater.from(context);

            mFiles = files;
        }

        public void pause() {
            mPaused = true;
        }

        public void resume() {
            // notifyDataSetChanged makes the list call getView again for the visible rows, now
            // with mPaused false, so thumbnails skipped during the fling get loaded.
            mPaused = false;

            notifyDataSetChanged();
        }

        /**
         * Rounds up: 7 files give (7+2)/3 = 3 rows, the last holding one image, and 0 files give 0
         * rows.
         */
        @Override
        public int getCount() {
            // Each row shows three images
            return (mFiles.size() + 2) / 3;
        }

        @Override
        public Object getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int extraMargin=2;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.list_item_gallery, null);

                // Cell size is the screen width minus 4 + 2*2 = 8 dp, split three ways; the middle
                // cell's 2 dp side margins take part of that. For example, if 8 dp came to 24 px
                // on a 1080 px screen, each cell would be 352 px square.
                int s = (ViewUtils.getScreenSize(getActivity()).x-ViewUtils.dipToPixels(getActivity(),4+extraMargin*2)) / 3;

                holder = new ViewHolder();

                holder.mImages = new ImageView[3];
                holder.mImages[0] = convertView.findViewById(R.id.image_1);
                holder.mImages[1] = convertView.findViewById(R.id.image_2);
                holder.mImages[2] = convertView.findViewById(R.id.image_3);

                for (int i = 0; i < holder.mImages.length; i++) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);

                    // Only the middle image gets margins, which space the three cells apart.
                    if (1 == i) {
                        int pad = ViewUtils.dipToPixels(getActivity(), extraMargin);
                        lp.leftMargin = pad;
                        lp.rightMargin = pad;
                    }

                    holder.mImages[i].setLayoutParams(lp);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row position maps to files position*3 through position*3+2, so row 2 starts at file
            // 6.
            int index=position*3;
            for (int i = 0; i < holder.mImages.length; i++) {
                // Cleared first so a recycled view never shows a previous row's image, including
                // in empty trailing slots or while paused.
                holder.mImages[i].setImageBitmap(null);

                if (!mPaused && index < mFiles.size()) {
                    // Picasso decodes at a third of the screen width and center-crops to a square,
                    // rather than at the laid-out cell size s.
                    int s=ViewUtils.getScreenSize(getActivity()).x/3;
                    Picasso.with(getActivity()).load(new File(mFiles.get(index))).resize(s,s).centerCrop().into(holder.mImages[i]);
                }
                index++;
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView mImages[];
        }
    }
}
