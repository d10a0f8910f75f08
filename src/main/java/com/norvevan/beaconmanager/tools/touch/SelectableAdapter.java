/*
 * Adapter base that tracks a multi-selection by adapter position and drives it from raw touches on
 * each row instead of click listeners. Each holder's onTouch starts a HoldTimer on touch-down. A
 * short release dispatches a click, a release after the long-press time dispatches a long click,
 * and holding for the full duration toggles the row's selection. Once anything is selected, a
 * completed tap toggles instead. toggleSelection keeps selectedItems and the highlight in step,
 * and onBindViewHolder reapplies the highlight when rows are rebound.
 */
package com.norvevan.beaconmanager.tools.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvevan.beaconmanager.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<I, VH extends SelectableAdapter.SelectableViewHolder> extends RecyclerView.Adapter<VH>
{

    protected List<I> items;
    /**
     * Keys are adapter positions with true values. Unselected positions are deleted rather than
     * stored as false, so size() is the selected count.
     */
    protected SparseBooleanArray selectedItems;

    public SelectableAdapter(List<I> items)
    {
        this.items = items;
        selectedItems = new SparseBooleanArray();
    }

    public void setItems(List<I> items)
    {
        this.items = items;
        // Old positions can't be matched to the new list, so an existing selection is dropped and
        // its end reported. With no selection, no callback fires.
        if (hasSelection())
        {
            selectedItems.clear();
            onSelectionEnded();
        }
        notifyDataSetChanged();
    }

    protected abstract VH inflateViewHolder(ViewGroup parent, int i);

    protected abstract void onBindItem(VH holder, int position);

    protected abstract void onSelectionStarted();

    protected abstract void onSelectionEnded();

    protected abstract void onItemClick(View clickedView, int position);

    protected abstract void onItemLongClick(View clickedView, int position);

    public VH onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position)
    {
        // Positions absent from the array read as false, so unselected rows lose their highlight
        // when a recycled holder is rebound.
        holder.setHighlighted(selectedItems.get(position));
        onBindItem(holder, position);
    }

    public List<I> getSelectedItems()
    {
        List<I> selected = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i)
        {
            int key = selectedItems.keyAt(i);
            // Keys left over from a longer list, and null entries, are skipped rather than
            // failing.
            if (key < items.size())
            {
                I item = items.get(key);
                if (item != null)
                {
                    selected.add(item);
                }
            }
        }
        return selected;
    }

    @Override
    public int getItemCount()
    {
        return items == null ? 0 : items.size();
    }


    public void clearSelection()
    {
        selectedItems.clear();
        notifyDataSetChanged();
    }


    private boolean hasSelection()
    {
        return selectedItems.size() > 0;
    }


    protected void toggleSelection(View sender, SelectableViewHolder holder)
    {
        if (selectedItems.get(holder.getAdapterPosition()))
        {
            holder.setHighlighted(false);
            selectedItems.delete(holder.getAdapterPosition());
            // onSelectionEnded fires only when the last key is removed.
            if (selectedItems.size() == 0)
            {
                onSelectionEnded();
            }
        }
        else
        {
            // onSelectionStarted fires only for the first key, before it is stored.
            if (selectedItems.size() == 0)
            {
                onSelectionStarted();
            }

            selectedItems.put(holder.getAdapterPosition(), true);
            holder.setHighlighted(true);
        }
    }


    public abstract class SelectableViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener
    {

        /**
         * Replaced on every touch-down. The old timer is stopped first so an earlier hold can't
         * still finish and toggle the row.
         */
        private HoldTimer holdTimer;
        long touchDownTime;
        boolean cancelled;
        volatile boolean touching;
        boolean vibrated;

        long holdDuration;
        long longPressTime;
        Vibrator vibrator;
        Handler mainHandler;

        public SelectableViewHolder(View itemView, long longPressMillis, long duration)
        {
            super(itemView);
            itemView.setOnTouchListener(this);
            this.longPressTime = longPressMillis;
            this.holdDuration = duration;
            this.mainHandler = new Handler(Looper.getMainLooper());
            this.vibrator = (Vibrator) itemView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }

        void setHighlighted(boolean highlight)
        {
            if (highlight)
            {
              itemView.setBackgroundResource(R.color.cyan);
            } else
            {
             itemView.setBackgroundResource(android.R.color.transparent);
            }
        }


        @Override
        public boolean onTouch(final View v, MotionEvent event)
        {

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    cancelled = false;
                    touching = true;
                    touchDownTime = System.currentTimeMillis();

                    if (holdTimer != null)
                        holdTimer.stop();
                    holdTimer = new HoldTimer();
                    holdTimer.start();
                    break;
                case MotionEvent.ACTION_UP:
                    touching = false;
                    vibrated = false;
                    if (cancelled)
                        break;
                    cancelled = false;

                    // A finished timer means the hold already toggled the row, so the release does
                    // nothing more.
                    if (!holdTimer.isFinished())
                    {
                        holdTimer.stop();
                        if (hasSelection())
                        {
                            toggleItem(v);
                        } else
                        {
                            // With longPressMillis 500, releasing at 300 ms dispatches a click and
                            // releasing at 800 ms a long click. Once past the full duration, the
                            // timer has already acted.
                            if ((System.currentTimeMillis() - touchDownTime) < longPressTime)
                            {
                                dispatchClick(v);
                            } else
                            {
                                dispatchLongClick(v);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (cancelled)
                        break;
                    touching = false;
                    vibrated = false;
                    // Marking cancelled makes a later release or repeated cancel do nothing.
                    // Stopping the timer keeps a cancelled gesture from toggling the row.
                    cancelled = true;
                    if (holdTimer != null)
                        holdTimer.stop();
                    break;
            }
            // Every event is consumed, so the row's own click and long-click handling never sees
            // these touches.
            return true;
        }


        private void toggleItem(View sender)
        {
            toggleSelection(sender, this);
        }


        public void dispatchClick(View clicked)
        {
            onItemClick(clicked, getAdapterPosition());
        }

        public void dispatchLongClick(View clicked)
        {
            onItemLongClick(clicked, getAdapterPosition());
        }


        // Vibrates when the long-press threshold is reached and toggles the item when the hold completes
        private class HoldTimer extends RepeatingTimer
        {

            public HoldTimer()
            {
                // Ticks every 10 ms, so the long-press buzz lands within about one tick of
                // longPressTime.
                super(holdDuration, 10);
            }

            @Override
            public void onTick(long remaining)
            {
                // holdDuration minus remaining is the time held so far. vibrated limits the buzz
                // to once per touch and is reset on release or cancel.
                if (holdDuration - remaining >= longPressTime && !vibrated)
                {
                    vibrated = true;
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            vibrator.vibrate(40);
                        }
                    });
                }
            }

            @Override
            public void onFinish()
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        vibrator.vibrate(35);
                    }
                });

                mainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        vibrator.vibrate(35);
                    }
                }, 120);
                // Runs on the thread that handled the touch-down, so the selection changes at once
                // while the two 35 ms buzzes, 120 ms apart, are posted.
                toggleItem(itemView);

            }

        }
    }
}
