/*
 * Shows a grid of melodies in a RecyclerView through a MelodyAdapter and tracks which melody is
 * playing. The constructor sets up header and item display data from dimension resources and
 * passes the adapter its own click observer. Each data change is followed by notifyDataSetChanged,
 * so callers do not have to refresh. A click goes first to an optional external observer, then
 * this class updates play state: stop or start loading, then sync the adapter.
 */
package ru.galvarix.rbt.view.activity.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.util.List;

import ru.galvarix.rbt.R;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.catalog.GridLayoutUtils;
import ru.galvarix.ui.view.melody.MelodyAdapter;
import ru.galvarix.ui.view.melody.MelodyData;
import ru.galvarix.ui.view.melody.MelodyViewHolder;
import ru.galvarix.ui.view.melody.animation.MelodyControllerData;

import rx.Observer;

public class MelodyPresenter implements ListPresenter<MelodyData, RecyclerView> {

	private Resources resources;
	private Context context;
	private MelodyAdapter melodyAdapter;
	private MelodyControllerData headerData;
	private MelodyControllerData itemData;
	private MelodyData playedMelody;
	private Observer<Pair<MelodyData, ButtonId>> externalObserver;

	/**
	 * context must be an Activity, because it is cast without a check and a ClassCastException
	 * would follow otherwise. The header uses the big art size and list items use the small one.
	 */
	public MelodyPresenter(Context context, Observer<Void> lastItemSetObserver) {
		this.context = context;
		Activity activity = (Activity) context;
		resources = context.getResources();
		int itemPicSide = resources.getDimensionPixelSize(R.dimen.track_art_size);
		int headerPicSide = resources.getDimensionPixelSize(R.dimen.track_big_art_size);
		headerData = MelodyControllerData.getMelodyControllerData(resources, activity, headerPicSide);
		itemData = MelodyControllerData.getMelodyControllerData(resources, activity, itemPicSide);
		String[] buyTexts = {
				context.getString(R.string.add_payment_per_day),
				context.getString(R.string.add_payment_per_month)
		};
		// clickObserver is declared lower down, but field initializers run before the constructor
		// body, so it is already set when it is passed here.
		melodyAdapter = new MelodyAdapter(headerData, itemData, clickObserver, lastItemSetObserver, true, R.layout.track_small_item, buyTexts);
	}

	public void setFirstItemAsHeader(boolean isHeader) {
		melodyAdapter.setFirstItemAsHeader(isHeader);
	}

	@Override
	public void addData(MelodyData data) {
		melodyAdapter.addMelodyData(data);
		melodyAdapter.notifyDataSetChanged();
	}

	@Override
	public void addData(List<MelodyData> data) {
		melodyAdapter.addMelodyDatas(data);
		melodyAdapter.notifyDataSetChanged();
	}

	public MelodyAdapter getMelodyAdapter() {
		return melodyAdapter;
	}

	@Override
	public void setData(List<MelodyData> data) {
		melodyAdapter.setMelodyDatas(data);
		melodyAdapter.notifyDataSetChanged();
	}

	@Override
	public void setView(RecyclerView view) {
		view.setHasFixedSize(true);
		// The column count comes from GridLayoutUtils for this context. The adapter's span lookup
		// decides how many columns each item takes, for example a full-width header.
		GridLayoutManager layoutManager = new GridLayoutManager(context, GridLayoutUtils.calculateNoOfColumns(context));
		view.setLayoutManager(layoutManager);
		view.setAdapter(melodyAdapter);
		layoutManager.setSpanSizeLookup(melodyAdapter.getSpanSizeLookup(context));
	}

	public void showFirstItemAsHeader(boolean b) {
		melodyAdapter.showFirstItemAsHeader(b);
	}


	public void startPlaying(MelodyData md) {
		md.startPlaying();
		melodyAdapter.sync(md);
	}


	public void stopPlaying(MelodyData md) {
		md.stop();
		melodyAdapter.sync(playedMelody);
	}

	public void setItemClickObserver(Observer<Pair<MelodyData, ButtonId>> observer) {
		externalObserver = observer;
	}

	/**
	 * Tracks a single played melody. When A is playing and PLAY is tapped on B, A is stopped and
	 * synced, then B is marked loading, synced and recorded as playedMelody. STOP only acts on a
	 * melody that is active. Completion and error events are ignored.
	 */
	private Observer<Pair<MelodyData, ButtonId>> clickObserver = new Observer<Pair<MelodyData, ButtonId>>() {
		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {

		}

		@Override
		public void onNext(Pair<MelodyData, ButtonId> pair) {
			if (externalObserver != null) {
				externalObserver.onNext(pair);
			}
			ButtonId clickedButton = pair.second;
			MelodyData currentMelody = pair.first;
			if (clickedButton == MelodyViewHolder.STOP_BUTTON && currentMelody.isActive()) {
				currentMelody.stop();
				melodyAdapter.sync(currentMelody);
				Log.d("ZG", "stopping because of stop button click " + currentMelody.getTitle());
			}

			if (clickedButton == MelodyViewHolder.PLAY_BUTTON) {
				if (playedMelody != null && playedMelody.isActive()) {
					playedMelody.stop();
					melodyAdapter.sync(playedMelody);
					Log.d("ZG", "stopping because of other track play click " + playedMelody.getTitle());
				}
				currentMelody.setLoading(true);
				melodyAdapter.sync(currentMelody);
				playedMelody = currentMelody;
			}
		}
	};


	@Override
	public boolean hasData() {
		return melodyAdapter.hasData();
	}

	@Override
	public List<MelodyData> getData() {
		return melodyAdapter.getItems();
	}

	public void clear() {
		melodyAdapter.clear();
	}

	public void notifyDataSetChanged() {
		melodyAdapter.notifyDataSetChanged();

	}
}
