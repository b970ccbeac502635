/*
 * Drives a grid of AlbumBean photos and videos with square cells sized from the screen in the
 * constructor, and no header row. setType switches between view-only and selection mode. In
 * selection mode, clicks on a cell toggle its path in a selection list, which survives data
 * reloads until view mode is set again. A footer row with photo and video counts appears only
 * after notifyShowBottom is called, and each setData hides it again. The click listener is static,
 * so every instance shares the one set last.
 */
package com.lanlefen.ultrastream.ui.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.DateUtil;
import com.lanlefen.nlib.utils.MediaFile;
import com.lanlefen.nlib.view.SwitchButton;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.AlbumBean;

import java.util.ArrayList;

/**
 * 文件浏览器时，图片的显示适配器
 */

public class AlbumAdapter extends BaseRecycleViewAdapter {

	private Context mContext;
	private int actiontype = 0; //0:仅做查看操作  1:可做选择操作
	private int albumtype = 0; // 0:全部图片+视频  1:仅显示图片  2:仅显示视频
	/**
	 * Static, so it is shared by all AlbumAdapter instances and stays set until replaced, even
	 * after an adapter is discarded.
	 */
	private static OnAlbumClickListener mListener;
	/**
	 * Holds the paths of the selected items in click order. setData does not touch it; only
	 * setType with type 0 clears it.
	 */
	private ArrayList<String> imgPathList = new ArrayList<>();
	/**
	 * Only type 0 items change this count. A selected video is in imgPathList but is not counted
	 * here.
	 */
	private int imageCount = 0; // 当前选中的照片个数
	// 每个item 大小
	private int imgSize = 166;
	// 设置列数，默认3
	private int gridColumns = 3;
	// 设置行数，默认0
	private int heightColumns = 0;

	public AlbumAdapter(Context context, int column, boolean isVerticalMode) {
		mContext = context;
		gridColumns = column;
		// 计算每个item大小
		Point point = AndroidUtil.getDeviceSize(context);
		// Example: on a 1080x1920 screen in vertical mode with 3 columns, and if dip2px(3) gives 9
		// px, heightNum is 1080 and imgSize is (1080 - 4*9)/3 = 348. With dip2px(90) at 270,
		// heightColumns is (1920 - 270)/348 = 4 rows after integer division.
		int width = point.x;
		int height = point.y;
		int heightNum =
				isVerticalMode ? Math.min(width, height) : Math.max(width, height);
		int widthNum =
				isVerticalMode ? Math.max(width, height) : Math.min(width, height);
		imgSize = (heightNum - (gridColumns + 1) * AndroidUtil.dip2px(context,3)) / gridColumns;
		heightColumns = isVerticalMode ? (widthNum - AndroidUtil.dip2px(context,90)) / imgSize
				: (widthNum - AndroidUtil.dip2px(context,110)) / imgSize;
		// No header is ever used, so data index and adapter position match. The footer starts
		// hidden.
		mHeaderCount = 0;
		mBottomCount = 0;//0 不显示, 1 显示
	}

	@Override
	public void setData(ArrayList list) {
		// Each reload hides the footer, so notifyShowBottom must be called again after new data.
		mBottomCount = 0;
		super.setData(list);
	}

	@Override
	public RecyclerView.ViewHolder getHeadViewHolder(ViewGroup parent) {
		return null;
	}

	@Override
	public RecyclerView.ViewHolder getContentViewHolder(ViewGroup parent) {
		return new AlbumViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.album_adapter, parent, false));
	}

	@Override
	public RecyclerView.ViewHolder getBottomViewHolder(ViewGroup parent) {
		return new AlbumBottomViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.album_bottom_adapter, parent, false));
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof AlbumViewHolder) {
			((AlbumViewHolder) holder).setData(position - mHeaderCount);
		} else if (holder instanceof AlbumBottomViewHolder) {
			((AlbumBottomViewHolder) holder).setData();
		}
	}

	// 设置显示是可以选择，还是仅显示
	public void setType(int type, int albumtypei) {
		// Switching to view mode drops the whole selection. Switching to selection mode keeps any
		// earlier selection.
		actiontype = type;
		if (actiontype == 0) {
			imgPathList.clear();
			imageCount = 0;
		}
		albumtype = albumtypei;
		notifyDataSetChanged();
	}

	// 获取已选中的list
	public ArrayList<String> getChoosedList() {
		// Returns the live list itself, so a caller that edits it also changes which cells render
		// as checked.
		return imgPathList;
	}

	/**
	 * Counts over the whole list whatever albumtype is. The footer passes 0 for photos and 1 for
	 * videos.
	 */
	public int getCount(int type) {
		int count = 0;
		for (Object item : list) {
			AlbumBean bean = (AlbumBean) item;
			if (bean.getType() == type) {
				count++;
			}
		}
		return count;
	}

	public int getSelectImageCount() {
		return imageCount;
	}

	/**
	 * Acts only while the footer is hidden. After mBottomCount becomes 1, getItemCount grows by
	 * one, so getItemCount() - 1 is the footer position.
	 */
	public void notifyShowBottom() {
		if (mBottomCount == 0) {
			mBottomCount = 1;
			notifyItemChanged(getItemCount() - 1);
		}
	}

	private boolean isChecked(String imgPath) {
		return imgPathList.contains(imgPath);
	}

	public interface OnAlbumClickListener {
		void onAlbumClick(int position);
	}

	public static void setOnAlbumClickListener(OnAlbumClickListener listener) {
		mListener = listener;
	}

	/**
	 * One click listener is made per holder. It reads position and bean when clicked, so it acts
	 * on whichever item was bound last.
	 */
	class AlbumViewHolder extends RecyclerView.ViewHolder {
		FrameLayout imgArea;
		ImageView imageTarget;
		SwitchButton checkboxImg; // 是否选中
		TextView durationtv;// 视频时长
		int position;
		AlbumBean bean;

		public AlbumViewHolder(View itemView) {
			super(itemView);
			imgArea = (FrameLayout) itemView.findViewById(R.id.album_adapter);
			imageTarget = (ImageView) itemView.findViewById(R.id.album_adapter_iv);
			checkboxImg = (SwitchButton) itemView.findViewById(R.id.album_adapter_select_iv);
			durationtv = (TextView) itemView.findViewById(R.id.album_adapter_tv);

			// The cast needs the album_adapter frame's parent to be a LinearLayout. Width and
			// height both set to imgSize make each cell a square.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgArea.getLayoutParams();
			params.width = imgSize;
			params.height = imgSize;

			imgArea.setLayoutParams(params);
			imageTarget.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In selection mode the path is toggled before the listener runs, so the
					// listener already sees the new selection. notifyItemChanged rebinds the cell
					// so its checkbox updates.
					if (actiontype == 1) {
						if (isChecked(bean.getPath())) {
							imgPathList.remove(bean.getPath());
							if (bean.getType() == 0) {
								imageCount--;
							}
						} else {
							imgPathList.add(bean.getPath());
							if (bean.getType() == 0) {
								imageCount++;
							}
						}
						notifyItemChanged(position);
					}
					if (mListener != null) {
						mListener.onAlbumClick(position);
					}
				}
			});
		}

		public void setData(final int position) {
			this.position = position;
			// position is a data index, which equals the adapter position only because
			// mHeaderCount is 0.
			bean = (AlbumBean) list.get(position);

			// Disk caching is off, so each bind loads the thumbnail from the file again, with the
			// placeholder shown until it is ready.
			Glide.with(mContext).load(bean.getPath()).centerCrop().placeholder(R.drawable.alum_error_image)
					.crossFade()
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(imageTarget);


			if (bean.getType() == 0) {
				durationtv.setText("  ");
			} else {
				durationtv.setText(DateUtil.formatSTimeTOHHMMSS(bean.getDuration()) + "  ");
				// bean and durationtv are read when the runnable runs, a second later. If the
				// holder was rebound meanwhile, the lookup fills the newly bound item. The stored
				// duration lets later binds skip the delayed lookup.
				if (bean.getDuration() <= 0) {
					//有的视频时长是0，延迟加载
					durationtv.postDelayed(new Runnable() {
						@Override
						public void run() {
							bean.setDuration(MediaFile.getVideoDuration(StreamArtApplication.getContext(), bean.getPath()));
							durationtv.setText(DateUtil.formatSTimeTOHHMMSS(bean.getDuration()) + "  ");
						}
					}, 1000);

				}
			}
			// The checkbox is GONE outside selection mode, so the cell shows only the image and
			// duration.
			if (actiontype == 1) {
				checkboxImg.setVisibility(View.VISIBLE);
				checkboxImg.setChecked(isChecked(bean.getPath()));
			} else {
				checkboxImg.setVisibility(View.GONE);
			}
		}
	}

	class AlbumBottomViewHolder extends RecyclerView.ViewHolder {
		TextView viewCount;

		public AlbumBottomViewHolder(View itemView) {
			super(itemView);
			viewCount = (TextView) itemView.findViewById(R.id.album_counts_tv);
		}

		public void setData() {
			//如果getDataSize() % gridColumns != 0 则不能整除，加一行显示
			int countHeights = getDataSize() / gridColumns;
			if (gridColumns * countHeights < getDataSize()) {
				countHeights += 1;
			}
			//如果实际显示的行大于一屏幕能显示的行数，则显示
			if (countHeights > heightColumns) {
				viewCount.setVisibility(View.VISIBLE);
				int photocount = getCount(0);
				int videocount = getCount(1);
				// The plural string is used only for counts above 1, so 0 and 1 both use the
				// singular form.
				String photo = String.format(viewCount.getContext().getResources().getString(
						photocount > 1 ? R.string.photos_count : R.string.photo_count)
						, (photocount) + "");
				String video = String.format(viewCount.getContext().getResources().getString(
						videocount > 1 ? R.string.videos_count : R.string.video_count)
						, (videocount) + "");
				// Any albumtype other than 0, 1 or 2 leaves the previous text in place.
				switch (albumtype) {
					case 0: {
						viewCount.setText(photo + ", " + video);
						break;
					}
					case 1: {
						viewCount.setText(photo);
						break;
					}
					case 2: {
						viewCount.setText(video);
						break;
					}
				}
			} else {
				viewCount.setVisibility(View.INVISIBLE);
			}
		}
	}
}
