// Stand-in for Why-Not-Image-Carousel 1.x (org.imaginativeworld.whynotimagecarousel): a small working replacement
// with only the members this app calls (the library is not served by any registry).
// Java, so that both carousel.onItemClickListener = ... and carousel.setOnItemClickListener(...) compile in Kotlin.
package org.imaginativeworld.whynotimagecarousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/** Shows the items' images one page at a time in a horizontal list; a tap reports the item. */
public class ImageCarousel extends FrameLayout {

    private final List<CarouselItem> data = new ArrayList<>();
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    public ImageCarousel(Context context) {
        this(context, null);
    }

    public ImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new Adapter());
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /** Replaces the items shown. */
    public void addData(List<CarouselItem> items) {
        data.clear();
        data.addAll(items);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    public List<CarouselItem> getData() {
        return new ArrayList<>(data);
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(imageView) { };
            imageView.setOnClickListener(v -> {
                int position = holder.getBindingAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onClick(position, data.get(position));
                }
            });
            imageView.setOnLongClickListener(v -> {
                int position = holder.getBindingAdapterPosition();
                if (onItemClickListener == null || position == RecyclerView.NO_POSITION) {
                    return false;
                }
                onItemClickListener.onLongClick(position, data.get(position));
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView imageView = (ImageView) holder.itemView;
            Glide.with(imageView).load(data.get(position).getImageUrl()).into(imageView);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
