/*
 * Shows the device's new gallery images one card at a time: swiping the front card left deletes
 * the file, swiping right keeps it, and tags can be typed in for it. When the image cursor
 * arrives, a background thread records images newer than the stored date into the tags database
 * and merges them with its unseen files. onCursorReady then hands that list to ItemAdapter.
 * ItemAdapter keeps a queue of bitmaps and inflated tip, ad or share views whose first three
 * entries fill the mCurrent, mNext and mNextNext card views. After every decision,
 * startNextCardAnim slides the stack and then advances the queue. mCurrFileName, set by the
 * adapter, names the image that delete, keep and tagging act on.
 */
package com.zallanix.imagecleaner.ui.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.flurry.android.FlurryAgent;
import com.zallanix.imagecleaner.App;
import com.zallanix.imagecleaner.Logger;
import com.zallanix.imagecleaner.Pref;
import com.zallanix.imagecleaner.R;
import com.zallanix.imagecleaner.db.TagsDB;
import com.zallanix.imagecleaner.ui.views.CleanProgress;
import com.zallanix.imagecleaner.ui.views.FlowLayout;
import com.zallanix.imagecleaner.utils.ImageUtils;
import com.zallanix.imagecleaner.utils.SafeOnClickListener;
import com.zallanix.imagecleaner.utils.ViewUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class FeedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * onCreateLoader builds a query only for LOADER_IMAGES; its results come back through
     * onLoadFinished.
     */
    private static final int LOADER_IMAGES = 1;
    private static final int LOADER_VIDEOS = 2;

    // an ad card may be added every this many pictures
    private static final int AD_INTERVAL = 15;

    /**
     * Created in onCreate so the queue exists before any cursor is delivered; it is filled later
     * by onCursorReady on the UI thread.
     */
    private ItemAdapter mItemAdapter;

    private TextView mLoadingText;

    /**
     * Three stacked card views that never change places: startNextCardAnim slides them and puts
     * them back, and ItemAdapter.update refills them with queue items 0, 1 and 2. Only mCurrent
     * gets a touch listener.
     */
    private View mCurrent, mNext, mNextNext;
    private FlowLayout mTags;
    /**
     * Tag entry field; its suggestion list is first set from the database on a background thread
     * in loadTags.
     */
    private AutoCompleteTextView mEdit;
    /**
     * Known tag names behind the suggestion adapter, grown by refreshEditAdapter when a new tag is
     * typed.
     */
    private ArrayList<String> mEditAdapterValues;

    /**
     * Resting Y of the tag editor panel, captured on the first open (0 means not yet captured).
     * Open and close animations are measured from it, so a half-finished slide cannot shift the
     * spot the panel returns to.
     */
    private float mEditTagsY;
    /**
     * Positions saved when a card advance starts and restored when it ends, so the views go back
     * to their layout slots before they are refilled.
     */
    private float mNextInitialY, mNextNextInitialY;

    /**
     * Path of the picture on the front card, set by ItemAdapter.start and next. Delete, keep and
     * addTag all act on this file, so it must change only when the queue advances.
     */
    private String mCurrFileName;

    /**
     * Non-null only when the welcome pref is unset; onCursorReady puts it at the head of the
     * queue.
     */
    private View mWelcomeCard;

    private TextView mPicCounter, mPicPercent;
    private CleanProgress mCleanProgress;

    private View mEditTags;

    private TagsDB mTagsDB;

    private AppnextAPI mAppnextAPI;
    private AppnextAd mAppnextAd;
    /**
     * True only after the current ad's image has been fetched into the image loader's cache.
     * addTips builds an ad card only when this flag is true and an ad is loaded.
     */
    private boolean mAdImageReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ItemAdapter constructor reads the screen size through getActivity(), which is
        // already attached when onCreate runs.
        mItemAdapter = new ItemAdapter();
        getLoaderManager().initLoader(LOADER_IMAGES, null, this);
        getLoaderManager().initLoader(LOADER_VIDEOS, null, this);

        // loadTags assigns mTagsDB synchronously before starting its thread, and the loading
        // thread in seekCursorToStart uses mTagsDB.
        loadTags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_feed, container, false);

        mAppnextAPI = new AppnextAPI(getActivity(), "YOUR_APPNEXT_PLACEMENT_ID");
        mAppnextAPI.setWillShowLoadingAnimation(true);

        mCurrent = v.findViewById(R.id.current);
        mNext = v.findViewById(R.id.next);
        mNextNext = v.findViewById(R.id.next_next);

        mEdit = v.findViewById(R.id.edit);

        mTags = v.findViewById(R.id.tags);

        mPicCounter = v.findViewById(R.id.pic_counter);
        mPicPercent = v.findViewById(R.id.pic_progress);

        mCleanProgress = v.findViewById(R.id.progress);

        mLoadingText = v.findViewById(R.id.loading_progress_text);


        mEditTags = v.findViewById(R.id.edit_tags);

        // The welcome card is built only when the "seen_welcome" pref is false. Its OK button
        // records that it was seen, fades the front card and advances the stack like any other
        // custom card.
        if (!Pref.getPrefBoolean("seen_welcome")) {
            mWelcomeCard = inflater.inflate(R.layout.view_welcome_item, null);
            mWelcomeCard.findViewById(R.id.ok).setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View view) {
                    Pref.setPrefBoolean("seen_welcome", true);
                    mCurrent.animate().alpha(0).setDuration(200).setListener(null).start();
                    startNextCardAnim();
                }
            });
        }

        // Both calls need objects set above: the touch setup needs mCurrent, and the ad request
        // needs mAppnextAPI.
        initTouchListener();
        loadNextAd();

        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // The selection uses a strict greater-than on DATE_TAKEN, so a stored value of 1000 gives
        // "datetaken>1000" and an image taken exactly at 1000 is not returned again. The column
        // order DATA, DATE_TAKEN, _ID matches indexes 0, 1 and 2 read in the loading thread.
        if (LOADER_IMAGES == id) {
            long lastReadImage = Pref.getPrefLong("last_read_image");
            loader = new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media._ID
                        },
                    MediaStore.Images.Media.DATE_TAKEN + ">" + lastReadImage, null, null);

        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (null != cursor) {
            seekCursorToStart(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Hides the content, shows the percentage panel, and walks the cursor on a new thread. UI
     * changes from that thread go through runOnUiThread.
     */
    private void seekCursorToStart(final Cursor cursor) {

        mLoadingText.setText("0%");

        getView().findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.content).setVisibility(View.GONE);

        new Thread(new Runnable() {
            // Written by the loader thread and read later by posted UI runnables, so a post may
            // show a newer percent than the one that triggered it.
            int oldPercent = 0;
            ArrayList<String> mPictures;


            @Override
            public void run() {

                // The list starts with files the database reports as unseen, and newly found
                // images are appended to it. The same list object later becomes
                // ItemAdapter.mPictures.
                mPictures = mTagsDB.getUnseenFiles();

                mTagsDB.startBatchInsert();

                long lastAddedDate = 0;

                int total = cursor.getCount();

                while (cursor.moveToNext()) {

                    String fileName = cursor.getString(0);
                    long date = cursor.getLong(1);
                    long id = cursor.getLong(2);

                    final File file = new File(fileName);
                    // Only files that exist on disk and are not yet in the database are batched.
                    // lastAddedDate holds the date of the last added row in cursor order.
                    if (file.exists() && !mTagsDB.isExists(fileName)) {
                        mTagsDB.addToBatchInsert(id, fileName, date);
                        lastAddedDate = date;
                        mPictures.add(fileName);
                    }

                    // Progress uses the row position, so with 200 rows position 49 gives 0.245, or
                    // 24%. The last row gives 199/200, or 99%. The UI is posted only when the
                    // whole percent changes, which caps the posts at about a hundred.
                    float progress = ((float)cursor.getPosition() / total);
                    int percent = (int)(100 * progress);
                    if (oldPercent != percent) {
                        oldPercent = percent;
                        updateLoadingText();
                    }
                }

                // When rows were batched, the insert runs on its own thread, the preparing text is
                // shown, the date is stored, and this thread waits three seconds before finishing.
                // The stored date is written right after the insert thread starts, not after it
                // ends, and onLoadingDone does not wait for the insert.
                if (mTagsDB.hasBatchItems()) {
                    updatePreparingText();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mTagsDB.executeBatchInsert();
                        }
                    }).start();

                    Pref.setPrefLong("last_read_image", lastAddedDate);

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {

                    }

                } else {
                    // With nothing new to add, the panel is set to 100% and held for half a second
                    // before the feed appears.
                    oldPercent = 100;
                    updateLoadingText();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                }

                onLoadingDone();
            }

            // Skips the post when the fragment is detached; getActivity() is read once so the null
            // check and the call use the same object.
            private void updateLoadingText() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingText.setText(String.valueOf(oldPercent) + "%");
                        }
                    });
                }
            }

            private void updatePreparingText() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingText.setText(R.string.preparing_images);
                        }
                    });
                }
            }

            // Each UI post reads getActivity() once and checks it, since the fragment can detach
            // between two calls. If it has been detached, the feed is never started and the loader
            // is not destroyed.
            private void onLoadingDone() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLoaderManager().destroyLoader(LOADER_IMAGES);
                            onCursorReady(mPictures);
                        }
                    });
                }
            }

        }).start();
    }

    /**
     * Runs on the UI thread. start() preloads up to three pictures. Prepending the welcome card
     * afterwards pushes the first picture to mNext while mCurrFileName still names it. After the
     * welcome card is dismissed, next() drops it and keeps that same picture in front.
     */
    private void onCursorReady(ArrayList<String> pictures) {

        getView().findViewById(R.id.loading_progress).setVisibility(View.GONE);
        getView().findViewById(R.id.content).setVisibility(View.VISIBLE);

        mItemAdapter.start(pictures);

        if (mWelcomeCard != null) {
            mItemAdapter.addCustomView(mWelcomeCard, 0);
        }

        mItemAdapter.update();
    }

    /**
     * Readiness is reset before each request, so an empty result or an error leaves any older ad
     * unused. Only the first ad in a non-empty result is kept, and its image is then prefetched.
     */
    private void loadNextAd() {
        mAdImageReady = false;
        mAppnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> ads) {
                if (! ads.isEmpty()) {
                    Logger.l("ad loaded");
                    mAppnextAd = ads.get(0);
                    fetchAdImage();
                }
            }

            @Override
            public void onError(String error) {
                Logger.l("onError: " + error);
            }
        });

        mAppnextAPI.loadAds(new AppnextAdRequest().setCount(1));
    }

    /**
     * Prefetches the ad image so an ad card can show it at once. The fetch is skipped when the
     * fragment is detached, which leaves mAdImageReady false.
     */
    private void fetchAdImage() {
        mAdImageReady = false;
        if (getActivity() != null) {
            Picasso.with(getActivity())
                    .load(mAppnextAd.getImageURL())
                    .fetch(new Callback() {
                @Override
                public void onError() {
                    Logger.l("ad image loading error");
                }

                @Override
                public void onSuccess() {
                    Logger.l("ad image ready");
                    mAdImageReady = true;
                }
            });
        }
    }

    /**
     * Called again after each card settles, because the touch handler removes itself when the
     * finger lifts, so one gesture gives exactly one outcome. Each call creates a new listener
     * with empty cached views.
     */
    private void initTouchListener() {
        mCurrent.findViewById(R.id.add_tag).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View view) {
                onAddTag(view);
            }
        });

        mCurrent.setOnTouchListener(new View.OnTouchListener() {

            private View front, back, keep, remove;
            private float startX;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Child views are looked up on the first event and cached for this listener
                // instance.
                if (front == null) {
                    front = view.findViewById(R.id.front);
                    back = view.findViewById(R.id.back);
                    keep = view.findViewById(R.id.keep);
                    remove = view.findViewById(R.id.remove);
                }

                // On move, the front layer follows the finger, and the keep or remove marker fades
                // in by p = dx / width. With a width of 400, dx 50 gives p 0.125 and alpha 0.5;
                // full alpha is reached at a quarter of the width.
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    startX = event.getX();
                } else if (MotionEvent.ACTION_MOVE == event.getAction()) {

                    float dx = event.getX() - startX;
                    front.setTranslationX(dx);

                    float p = dx / front.getWidth();

                    if (p > 0) {
                        keep.setAlpha(Math.min(1, p * 4));
                        remove.setAlpha(0);
                    } else if (p < 0) {
                        keep.setAlpha(0);
                        remove.setAlpha(Math.min(1, -p * 4));
                    }

                } else {

                    // Any other action, such as up or cancel, ends the gesture. The listener is
                    // removed first, so no new swipe starts until an animation end or closeAddTag
                    // installs a fresh one.
                    mCurrent.setOnTouchListener(null);

                    keep.animate().alpha(0).setDuration(200).start();
                    remove.animate().alpha(0).setDuration(200).start();

                    float dx = event.getX() - startX;
                    float p = dx / front.getWidth();

                    // A release more than 40% of the width to the left deletes the picture. With a
                    // width of 400, dx -170 gives p -0.425 and deletes; dx -150 gives p -0.375 and
                    // snaps back.
                    if (p < -0.4f) {
                        // delete
                        front.animate().translationX(-front.getWidth()).setDuration(200).setListener(null).start();

                        // While the "first_delete" pref is true, the back layer asks for
                        // confirmation instead of deleting. Yes clears the flag and deletes; No
                        // slides the card back. Each button disables itself after one click.
                        if (Pref.getPrefBoolean("first_delete")) {
                            back.animate().alpha(1).setDuration(200).start();
                            back.findViewById(R.id.yes).setOnClickListener(new SafeOnClickListener() {
                                @Override
                                public void handleOnClick(View view) {
                                    Pref.setPrefBoolean("first_delete", false);
                                    doDelete(back);
                                    view.setClickable(false);
                                }
                            });

                            back.findViewById(R.id.no).setOnClickListener(new SafeOnClickListener() {
                                @Override
                                public void handleOnClick(View view) {
                                    undo(front, back);
                                    view.setClickable(false);
                                }
                            });

                        } else {
                            doDelete(back);
                        }

                    } else if (p > 0.4f) {
                        // save
                        Pref.setPrefInt("keep_count", Pref.getPrefInt("keep_count") + 1);

                        // The keep count is bumped on every right swipe. An untagged image is
                        // written with an empty tag string on a background thread, while a tagged
                        // one already had its tags stored by addTag.
                        if (mTags.getChildCount() == 0) {
                            FlurryAgent.logEvent("keepPhoto");
                            new UpdateThread(mCurrFileName).start();
                        }

                        front.animate().translationX(front.getWidth()).setDuration(200).setListener(null).start();

                        startNextCardAnim();

                    } else {
                        // Releases within 40% of the width in either direction put the card back.
                        reshowLastCard(front);
                    }
                }
                // Every event is consumed so this view keeps receiving the move and up events of
                // the gesture.
                return true;
            }
        });
    }

    /**
     * Slides the front layer back to 0. The swipe listener is restored only when the slide ends,
     * so a new gesture cannot start mid-animation.
     */
    private void reshowLastCard(View front) {
        front.animate().translationX(0).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                initTouchListener();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        }).start();
    }

    /**
     * Counts the removal, starts the file removal, and advances the stack. RemoveThread copies
     * mCurrFileName when it is built, so the advance that follows cannot change which file is
     * removed.
     */
    private void doDelete(View back) {
        FlurryAgent.logEvent("deletePhoto");
        Pref.setPrefInt("remove_count", Pref.getPrefInt("remove_count") + 1);
        deleteCurrentPhoto();
        if (back != null) {
            back.animate().alpha(0).setDuration(200).start();
        }
        startNextCardAnim();
    }

    private void deleteCurrentPhoto() {
        new RemoveThread(getActivity(), mCurrFileName).start();
    }

    /**
     * Hides the confirmation layer, if one is given, and puts the card back without deleting
     * anything.
     */
    private void undo(View front, View back) {

        if (back != null) {
            back.animate().alpha(0).setDuration(200).start();
        }
        reshowLastCard(front);

    }

    /**
     * Swiping is disabled while the editor is open. The add button fades out, mNext moves down by
     * its own height to make room, and the editor slides up from one panel height below its
     * resting Y. closeAddTag reverses each step.
     */
    private void onAddTag(final View addTagBtn) {

        Pref.setPrefBoolean("seen_tags_tip", true);

        mCurrent.setOnTouchListener(null);
        addTagBtn.setEnabled(false);
        addTagBtn.animate().alpha(0).setDuration(400).start();

        // setListener(null) clears the listener startNextCardAnim left on mNext's animator, so
        // this slide does not also advance the queue.
        mNext.animate().yBy(mNext.getHeight()).setDuration(400).setListener(null).start();

        if (0f == mEditTagsY) {
            mEditTagsY = mEditTags.getY();
        }

        mEditTags.setVisibility(View.VISIBLE);
        mEditTags.setY(mEditTagsY + mEditTags.getHeight());
        mEditTags.animate().y(mEditTagsY).setDuration(400).start();

        // Adds any text still in the field, then closes the editor.
        mEditTags.findViewById(R.id.done).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View view) {
                if (mEdit.getText().length() > 0) {
                    addTag(mEdit.getText().toString());
                    mEdit.setText("");
                }
                closeAddTag();

            }
        });

        mEdit.setEnabled(true);
        // A threshold of 1 shows suggestions from the first typed character.
        mEdit.setThreshold(1);
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView tv, int actionId, KeyEvent keyEvent) {
                        // Returning false lets the system's default handling of the editor action
                        // run as well.
                        if (EditorInfo.IME_ACTION_DONE == actionId) {
                            addTag(mEdit.getText().toString());
                            mEdit.setText("");
                        }
                        return false;
                    }
                }
        );

        // When a suggestion is picked, the field already holds the chosen text, so reading mEdit
        // adds that suggestion.
        mEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        addTag(mEdit.getText().toString());
                        mEdit.setText("");
                        ViewUtils.hideKeyboard(mEdit);
                    }
                }
        );
    }

    /**
     * Empty text is ignored. The token's view tag holds the tag name, which the duplicate check
     * reads back from each child. Clicking a token removes it from the tag row.
     */
    private void addTag(final String tag) {

        if (!TextUtils.isEmpty(tag)) {
            Logger.l("add tag: " + tag);

            View token = LayoutInflater.from(getActivity()).inflate(R.layout.tag_token, null);
            TextView text = token.findViewById(R.id.name);
            text.setText(tag);
            token.setTag(tag);
            token.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTags.removeView(view);
                }
            });

            // The loop joins the current tags with semicolons while checking for a match that
            // ignores case, and it stops at the first match. Given "Beach" and "Sun", adding "dog"
            // stores "Beach;Sun;dog", while adding "sun" changes nothing.
            StringBuilder currTags = new StringBuilder();

            boolean existsInCurr = false;
            for (int i = 0; !existsInCurr && i < mTags.getChildCount(); i++) {
                String ct = mTags.getChildAt(i).getTag().toString();
                existsInCurr = ct.equalsIgnoreCase(tag);

                if (currTags.length() > 0) {
                    currTags.append(";");
                }
                currTags.append(ct);
            }

            if (! existsInCurr) {
                mTags.addView(token);

                if (currTags.length() > 0) {
                    currTags.append(";");
                }
                currTags.append(tag);

                // The whole joined list replaces the stored tags for the front image each time a
                // tag is added.
                mTagsDB.update(mCurrFileName, currTags.toString());

                refreshEditAdapter(tag);
            }
        }
    }

    /**
     * Uses the mEditTagsY captured on open to slide the panel below its resting Y, moves mNext
     * back up by its height, and restores swiping and the add button.
     */
    private void closeAddTag() {
        ViewUtils.hideKeyboard(mEdit);

        mEdit.setEnabled(false);
        mEditTags.animate().y(mEditTagsY + mEditTags.getHeight()).setDuration(400).start();
        mNext.animate().yBy(-mNext.getHeight()).setDuration(400).setListener(null).start();

        initTouchListener();

        View addTag = mCurrent.findViewById(R.id.add_tag);
        addTag.setEnabled(true);
        addTag.animate().alpha(1).setDuration(400).start();
    }


    /**
     * Saves the view positions, lifts mNextNext 100 px, and slides mNext and mNextNext up one
     * slot. When the slide ends, the views return to their saved slots with the front layer reset
     * and the tag row cleared. The queue then advances, so the same three views show the next
     * items.
     */
    private void startNextCardAnim() {

        mNextInitialY = mNext.getY();
        mNextNextInitialY = mNextNext.getY();

        mNextNext.setY(mNextNextInitialY - 100);
        mNextNext.animate().y(mNext.getY()).setDuration(400).start();
        // The end listener sits on mNext's animator only. Later animate() calls on mNext, such as
        // in onAddTag, clear it with setListener(null).
        mNext.animate().y(mCurrent.getY()).setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                initTouchListener();
                mCurrent.setAlpha(1);
                mCurrent.findViewById(R.id.front).setTranslationX(0);
                mTags.removeAllViews();
                mNext.setY(mNextInitialY);
                mNextNext.setY(mNextNextInitialY);

                loadNextImage();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        }).start();
    }

    private void loadTags() {

        mTagsDB = ((App)getActivity().getApplication()).getTagsDB();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Tags are read off the UI thread. The adapter is built here, but it is attached
                // on the UI thread.
                mEditAdapterValues = mTagsDB.getTags();

                Activity activity = getActivity();
                if (activity != null) {
                    final ArrayAdapter adapter = new ArrayAdapter<String>(activity,
                            android.R.layout.simple_list_item_1,
                            mEditAdapterValues);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEdit.setAdapter(adapter);
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Skips the advance when the fragment is detached, because building cards needs getActivity().
     */
    private void loadNextImage() {
        if (getActivity() != null) {
            mItemAdapter.next();
            mItemAdapter.update();
        }
    }

    /**
     * A tag already present, ignoring case, is not added again. Otherwise a new adapter is built
     * over the grown list and set on the field.
     */
    private void refreshEditAdapter(String tag) {
        for (String s : mEditAdapterValues) {
            if (s.equalsIgnoreCase(tag)) {
                 return;
            }
        }

        mEditAdapterValues.add(tag);
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                mEditAdapterValues);
        mEdit.setAdapter(adapter);
    }

    /**
     * Removes one file on its own thread and keeps only the application context, not the activity.
     */
    private class RemoveThread extends Thread {

        private String mFileName;
        private Context mContext;

        public RemoveThread(Context context, String fileName) {
            mContext = context.getApplicationContext();
            mFileName = fileName;

        }

        @Override
        public void run() {

            File file = new File(mFileName);
            // The file length is read before deleting it, since a missing file reports a length of
            // 0. The total is added to "delete_size", which the share card later reads.
            long deletedSize = Pref.getPrefLong("delete_size") + file.length();
            Pref.setPrefLong("delete_size", deletedSize);

            boolean d = file.delete();
            Logger.l("delete: " + mFileName + ", d=" + d);

            try {
                // The database removal returns a row id, and the media store row is deleted only
                // when that id is positive. Exceptions from either step are logged.
                long imageId = mTagsDB.remove(mFileName);
                if (imageId > 0) {
                    ContentResolver cr = mContext.getContentResolver();
                    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + imageId, null);
                }

            } catch (Exception e) {
                Logger.l(e);
            }
        }
    }

    private class UpdateThread extends Thread {

        private String mFileName;


        public UpdateThread(String fileName) {
            mFileName = fileName;
        }

        @Override
        public void run() {
            // Records the kept, untagged file with an empty tag string.
            mTagsDB.update(mFileName, "");
        }
    }

    /**
     * mItems and mFileNames are parallel queues in the same order, where index 0 is the front
     * card. Bitmaps carry their file path, and custom views carry an empty name. mCurrPicIndex is
     * the next position to read in mPictures.
     */
    private class ItemAdapter {

        private LinkedList<Object> mItems;
        private LinkedList<String> mFileNames;
        private Point mSize;
        private ArrayList<String> mPictures;

        private int mCurrPicIndex;
        /**
         * Makes sure the finish card is appended at most once for the life of the adapter.
         */
        private boolean mAddedFinishTip;

        public ItemAdapter() {
            mItems = new LinkedList<>();
            mFileNames = new LinkedList<>();
            // Images are scaled to 70% of each screen dimension; on a 1080x1920 screen that is
            // 756x1344.
            mSize = ViewUtils.getScreenSize(getActivity());
        }

        /**
         * Restarts reading from the first picture and loads up to three bitmaps so every card view
         * has content. When not even one readable picture exists, the finish card is queued
         * instead.
         */
        public void start(ArrayList<String> pictures) {
            mPictures = pictures;

            mCurrPicIndex = 0;

            mItems.clear();
            String cursorFileName = getNextInCursor();
            if (cursorFileName != null) {
                mCurrFileName = cursorFileName;
                mFileNames.add(mCurrFileName);
                mItems.add(ImageUtils.getScaledImage(mCurrFileName, (int) (mSize.x * 0.7), (int) (mSize.y * 0.7)));
                cursorFileName = getNextInCursor();
                if (cursorFileName != null) {
                    mFileNames.add(cursorFileName);
                    mItems.add(ImageUtils.getScaledImage(cursorFileName, (int) (mSize.x * 0.7), (int) (mSize.y * 0.7)));
                    cursorFileName = getNextInCursor();
                    if (cursorFileName != null) {
                        mFileNames.add(cursorFileName);
                        mItems.add(ImageUtils.getScaledImage(cursorFileName, (int) (mSize.x * 0.7), (int) (mSize.y * 0.7)));
                    }
                }
            } else if (!mAddedFinishTip) {
                mAddedFinishTip = true;
                addFinishTip();
            }
            updateProgress();
        }

        /**
         * Direction 0 puts the view at the head of the queue, and any other value puts it at the
         * tail. An empty file name is added alongside to keep the two queues aligned.
         */
        public void addCustomView(View view, int direction) {
            if (direction == 0) {
                mFileNames.add(0, "");
                mItems.add(0, view);
            } else {
                mFileNames.add("");
                mItems.add(view);
            }
        }

        /**
         * Drops the front entry and makes the new head the current file, which is an empty name
         * for a custom card. One more picture is read to keep the queue topped up, and tip cards
         * may follow it. Only bitmaps are recycled, after leaving the queue; views are not.
         */
        public void next() {
            mFileNames.removeFirst();

            if (!mFileNames.isEmpty()) {
                mCurrFileName = mFileNames.get(0);
            }

            Object toRecycle = mItems.removeFirst();

            String cursorFileName = getNextInCursor();
            if (cursorFileName != null) {
                mFileNames.add(cursorFileName);
                mItems.add(ImageUtils.getScaledImage(cursorFileName, (int) (mSize.x * 0.7), (int) (mSize.y * 0.7)));
                addTips();
            } else if (!mAddedFinishTip) {
                mAddedFinishTip = true;
                addFinishTip();
            }

            if (toRecycle instanceof Bitmap) {
                ((Bitmap)toRecycle).recycle();
            }
        }

        /**
         * Queue items 0, 1 and 2 go to the three card views, and views with no item are hidden.
         */
        public void update() {
            if (mItems.size() > 0) {
                updateView(mCurrent, mItems.get(0));
            } else {
                updateView(mCurrent, null);
            }

            if (mItems.size() > 1) {
                updateView(mNext, mItems.get(1));
            } else {
                updateView(mNext, null);
            }

            if (mItems.size() > 2) {
                updateView(mNextNext, mItems.get(2));
            } else {
                updateView(mNextNext, null);
            }

            updateProgress();
        }

        private void addFinishTip() {
            FlurryAgent.logEvent("addFinishCard");
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_tip_finish_item, null);
            addCustomView(v, 1);
            v.findViewById(R.id.ok).setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View view) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setType("image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        getActivity().finish();

                    } catch (Exception e) { Logger.l(e); }
                }
            });
        }

        /**
         * The counter trails mCurrPicIndex by three because up to three pictures are read ahead.
         * It is clamped to 0..total, since the index also grows on reads that return nothing. With
         * 40 pictures and index 13 the counter shows 10 and 25%. With no pictures, the bar is
         * hidden, which also avoids dividing by zero.
         */
        private void updateProgress() {
            if (mPictures.size() == 0) {
                ((View)mCleanProgress.getParent()).setVisibility(View.GONE);
            } else {
                ((View)mCleanProgress.getParent()).setVisibility(View.VISIBLE);

                int currIndex = mCurrPicIndex - 3;
                if (currIndex < 0) {
                    currIndex = 0;
                }

                int totalCount = mPictures.size();

                if (currIndex > totalCount) {
                    currIndex = totalCount;
                }

                String curr = String.valueOf(currIndex);
                String total = String.valueOf(totalCount);

                mPicCounter.setText(getString(R.string.pic_counter).replace("X", curr).replace("Y", total));

                float p = (float)currIndex / totalCount;
                int percent = (int)( 100 * p);
                mPicPercent.setText(String.valueOf(percent) + "%");

                mCleanProgress.setProgress(p);
            }
        }

        /**
         * Entries whose files are gone are removed in place, and the following entry shifts into
         * the same index, so the index stays put inside the loop. For [a, b(missing), c] at index
         * 1, b is removed, c is returned, and the index becomes 2. The index is incremented once
         * per call, even when null is returned.
         */
        private String getNextInCursor() {
            String retVal = null;

            // skip files that have been deleted
            while (retVal == null && mCurrPicIndex >= 0 && mCurrPicIndex < mPictures.size()) {
                String fileName = mPictures.get(mCurrPicIndex);
                final File file = new File(fileName);
                if (file.exists()) {
                    retVal = fileName;
                } else {
                    mPictures.remove(mCurrPicIndex);
                }
            }

            mCurrPicIndex++;

            return retVal;
        }

        /**
         * The details container is cleared on every call. A bitmap shows the image and the add-tag
         * button. A view is detached from its previous container before it is added, because a
         * view can have only one parent. On the front card swiping is turned off, so custom cards
         * advance only through their own buttons.
         */
        private void updateView(View view, Object object) {

            final ViewGroup details = view.findViewById(R.id.details);
            details.removeAllViews();

            if (object == null) {
                view.setVisibility(View.GONE);
            } else if (object instanceof Bitmap) {
                view.setVisibility(View.VISIBLE);
                details.setVisibility(View.GONE);
                view.findViewById(R.id.add_tag).setVisibility(View.VISIBLE);
                ImageView iv = view.findViewById(R.id.image);
                iv.setImageBitmap((Bitmap)object);
            } else {
                view.setVisibility(View.VISIBLE);

                View v = (View)object;
                if (v.getParent() != null) {
                    ((ViewGroup)v.getParent()).removeAllViews();
                }
                details.setVisibility(View.VISIBLE);
                details.addView(v);

                if (mCurrent == view) {
                    mCurrent.setOnTouchListener(null);
                }

                view.findViewById(R.id.add_tag).setVisibility(View.GONE);
            }
        }

        /**
         * Runs after a picture is queued, with mCurrPicIndex already past it. Multiples of 15 take
         * the ad branch, and other multiples of 3 take the share branch. Index 30 therefore never
         * shows a share card, even when no ad is ready.
         */
        private void addTips() {
            if (mCurrPicIndex % AD_INTERVAL == 0) {
                // add ad card
                if (mAppnextAd != null && mAdImageReady) {
                    FlurryAgent.logEvent("addAdCard");
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View v = inflater.inflate(R.layout.view_ad_item, null);

                    final ImageView iv = v.findViewById(R.id.ad_image);
                    Picasso.with(getActivity()).load(mAppnextAd.getImageURL()).into(iv);

                    final TextView title = v.findViewById(R.id.ad_title);
                    title.setText(mAppnextAd.getAdTitle());

                    final TextView desc = v.findViewById(R.id.ad_desc);
                    desc.setText(mAppnextAd.getAdDescription());

                    Logger.l("ad impression");
                    // The impression is reported when the card is queued. The view tag keeps this
                    // ad, so the click reports the ad shown even after loadNextAd replaces
                    // mAppnextAd.
                    mAppnextAPI.adImpression(mAppnextAd);
                    v.setTag(mAppnextAd);

                    v.setOnClickListener(new SafeOnClickListener() {
                        @Override
                        public void handleOnClick(View view) {
                            Logger.l("ad clicked");
                            FlurryAgent.logEvent("adClicked");
                            AppnextAd ad = (AppnextAd)view.getTag();
                            mAppnextAPI.adClicked(ad);
                            mCurrent.animate().alpha(0).setDuration(200).setListener(null).start();
                            startNextCardAnim();
                        }
                    });

                    v.findViewById(R.id.cancel).setOnClickListener(new SafeOnClickListener() {
                        @Override
                        public void handleOnClick(View view) {
                            FlurryAgent.logEvent("adCancelled");
                            mCurrent.animate().alpha(0).setDuration(200).setListener(null).start();
                            startNextCardAnim();
                        }
                    });

                    addCustomView(v, 1);

                    // Requests a fresh ad for the next ad slot and resets readiness until that
                    // ad's image has been fetched.
                    loadNextAd();
                }

            } else if (mCurrPicIndex % 3 == 0) {

                // add share card

                long size = Pref.getPrefLong("delete_size");
                long lastNotifiedSize = Pref.getPrefLong("last_share_msg_size");

                // A share card appears only after the freed total grows by more than 25 MiB, or
                // 26,214,400 bytes, since the last one. For example, 10 MiB last time and 40 MiB
                // now gives 30 MiB and a card. Saving the total at once means the next card needs
                // another 25 MiB.
                if (size > 0 && size - lastNotifiedSize > 25 * 1024 * 1024) {

                    Pref.setPrefLong("last_share_msg_size", size);

                    // Whole megabytes are shown. Above 1000 MB the total switches to gigabytes
                    // with two decimals only once it exceeds 1 GiB: 1010 MB stays "1010MB", while
                    // 1500 MB becomes about 1.46, shown as "1.46GB".
                    long sizeInMB = size / (1024 * 1024);
                    String sizeStr = sizeInMB + "MB";
                    if (sizeInMB > 1000) {
                        float sizeInGB = (float)size / (1024 * 1024 * 1024);
                        if (sizeInGB > 1) {
                            sizeStr = String.format("%.2f", sizeInGB) + "GB";
                        }
                    }

                    FlurryAgent.logEvent("addShareCard");

                    final String shareMsg = "With Image Cleanup I freed up " + sizeStr + " on my phone! https://play.google.com/store/apps/details?id=com.zallanix.imagecleaner";

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View v = inflater.inflate(R.layout.view_tip_share, null);

                    TextView msg = v.findViewById(R.id.tip_msg);
                    // The X in the string resource is replaced with the size in bold, and the
                    // result is parsed as HTML.
                    msg.setText(Html.fromHtml(getResources().getString(R.string.share_tip_message).replace("X", "<b>" + sizeStr + "</b>")));

                    v.findViewById(R.id.ok).setOnClickListener(new SafeOnClickListener() {
                        @Override
                        public void handleOnClick(View view) {

                            try {
                                FlurryAgent.logEvent("shareClicked");
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                                sendIntent.setType("text/plain");
                                // Errors starting the chooser are ignored, and the card advances
                                // either way.
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));

                            } catch (Exception e) {
                                // ignore
                            }

                            mCurrent.animate().alpha(0).setDuration(200).setListener(null).start();
                            startNextCardAnim();
                        }
                    });

                    v.findViewById(R.id.cancel).setOnClickListener(new SafeOnClickListener() {
                        @Override
                        public void handleOnClick(View view) {
                            FlurryAgent.logEvent("shareCancelled");
                            mCurrent.animate().alpha(0).setDuration(200).setListener(null).start();
                            startNextCardAnim();
                        }
                    });

                    addCustomView(v, 1);
                }

            }
        }
    }
}
