/*
 * RecyclerView adapter driven by reflection on an item class. The constructor reads the row layout
 * from @LayoutContainer and sorts the class's public methods, including inherited ones, by @Binder
 * or @Unbinder into maps keyed by view id. createHolder inflates that layout, and each ViewHolder
 * finds one view for each binder id. bind then passes every found view and the list item to the
 * matching binder and installs the click listeners. When a row is recycled, unbind passes the item
 * that row last showed to the matching unbinders. A static annotated method is called as
 * method(view, item); an instance method is called on the item with (view).
 */
package com.norvevan.universaladapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvevan.universaladapters.annotations.Binder;
import com.norvevan.universaladapters.annotations.LayoutContainer;
import com.norvevan.universaladapters.annotations.Unbinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import proguard.annotation.Keep;
import proguard.annotation.KeepImplementations;
import proguard.annotation.KeepName;

/**
 * RecyclerView adapter.
 * Links methods annotated by {@link Binder} and {@link Unbinder} to the view ids
 * of the item layout declared by {@link LayoutContainer}.
 */
@Deprecated
@Keep
public class URVAdapter<T> extends RecyclerView.Adapter {
    //simple class
    private static class ViewBinder {
        private int viewId;
        private Method method = null;

        ViewBinder(Method method) {
            if (method.isAnnotationPresent(Binder.class)) {
                Binder annotation = method.getAnnotation(Binder.class);
                viewId = annotation.value();
                setMethod(method);
            }
        }

        static ViewBinder fromMethod(Method method) {
            ViewBinder result = null;
            if (method.isAnnotationPresent(Binder.class)) {
                result = new ViewBinder(method);
            }
            return result;
        }

        /**
         * Works only when the view exists and its id matches. Any exception from the reflective
         * call is printed and swallowed, so one failing binder does not stop the other views from
         * binding.
         */
        void apply(View view, Object dataObj) {
            if (view != null && view.getId() == viewId && method != null) {
                if (Modifier.isStatic(method.getModifiers())) {
                    try {
                        method.invoke(null, view, dataObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        method.invoke(dataObj, view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        void setMethod(Method method) {
            this.method = method;
        }
    }

    //simple class
    private static class ViewUnbinder {
        private Method method;
        private int viewId;

        ViewUnbinder(int viewId, Method method) {
            this.viewId = viewId;
            this.method = method;
        }

        static ViewUnbinder fromMethod(Method method) {
            ViewUnbinder result = null;
            if (method.isAnnotationPresent(Unbinder.class)) {
                int viewId = method.getAnnotation(Unbinder.class).value();
                result = new ViewUnbinder(viewId, method);
            }
            return result;
        }

        /**
         * Uses the same calling convention as ViewBinder.apply. Only the two checked reflection
         * exceptions are caught; unchecked ones such as IllegalArgumentException from wrong
         * parameter types reach the caller.
         */
        void invoke(View view, Object object) {
            if (Modifier.isStatic(method.getModifiers())) {
                try {
                    method.invoke(null, view, object);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    method.invoke(object, view);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TreeMap<Integer, View> views;
        private View itemView;
        /**
         * Written by bind and read by unbind, because the adapter position can already be invalid
         * when the row is recycled.
         */
        private Object boundItem;

        /**
         * findViewById gives null for an id that is not in the layout. apply skips such views, so
         * that binder never runs for this holder.
         */
        ViewHolder(View view, TreeMap<Integer, ViewBinder> binders) {
            super(view);
            itemView = view;
            views = new TreeMap<>();
            for (Map.Entry<Integer, ViewBinder> entry : binders.entrySet()) {
                views.put(entry.getKey(), view.findViewById(entry.getKey()));
            }
        }
    }

    @Keep
    @KeepImplementations
    @KeepName
    public interface URVOnItemCliclListener<T> {
        @Keep
        void onItemClick(T item, int pos, View view);
    }

    @Keep
    @KeepImplementations
    @KeepName
    public interface URVOnItemLongClickListener<T> {
        @Keep
        void onItemLongClick(T item, int pos, View view);
    }


    private int layoutResId;
    private List<T> items;
    /**
     * Sorted by view id, and holds at most one binder per id. The holder's views map follows the
     * same key order.
     */
    private TreeMap<Integer, ViewBinder> viewBinders;
    private TreeMap<Integer, ViewUnbinder> viewUnbinders;
    private URVOnItemCliclListener<T> itemClickListener;
    private URVOnItemLongClickListener<T> itemLongClickListener;

    @Keep
    URVAdapter(List<T> data, Class<?> clazz) {
        //the class must declare its item layout via @LayoutContainer
        if (!clazz.isAnnotationPresent(LayoutContainer.class)) {
            // The item class must carry @LayoutContainer, because its value is the only layout
            // this adapter inflates.
            throw new RuntimeException("Annotated class present LayoutContainer annotation");
        } else {
            items = data;
            layoutResId = clazz.getAnnotation(LayoutContainer.class).value();
        }
        //unused fields;
        Field[] fields = clazz.getFields();
        // getMethods returns only public methods, inherited ones included, so a binder or unbinder
        // must be public to be found.
        Method[] methods = clazz.getMethods();
        if (fields.length + methods.length == 0) {
            throw new RuntimeException("getters returns null");
        }
        //cache all suggested methods
        List<Method> binders = new ArrayList<>();
        List<Method> unbinders = new ArrayList<>();
        for (Method method : methods) {
            Log.v("Adapter", "checking method: " + method.getName());
            // A method annotated with both @Binder and @Unbinder is treated only as a binder.
            if (method.isAnnotationPresent(Binder.class)) {
                binders.add(method);
            } else if (method.isAnnotationPresent(Unbinder.class)) {
                unbinders.add(method);
            }
        }
        //parse and add unbinders
        for (Method met : unbinders) {
            ViewUnbinder vu = ViewUnbinder.fromMethod(met);
            if (vu != null) {
                addUnbinder(vu);
            }
        }
        //and binders
        if (binders.size() == 0) {
            // At least one @Binder method is required; a class with only unbinders is rejected
            // here.
            throw new RuntimeException("Methods annotated with @Binder annotation not found");
        } else {
            for (Method met : binders) {
                ViewBinder bind = ViewBinder.fromMethod(met);
                addBinder(bind);
            }
        }
        //at least one binder must be registered
        if (viewBinders == null || viewBinders.size() == 0) {
            throw new RuntimeException("Empty view pairs");
        }
    }

    /**
     * The first unbinder stored for a view id wins and later ones are dropped. getMethods has no
     * fixed order, so with duplicate ids the winner is not predictable.
     */
    private void addUnbinder(ViewUnbinder unbinder) {
        if (unbinder != null) {
            int viewId = unbinder.viewId;
            if (viewUnbinders == null) {
                viewUnbinders = new TreeMap<>();
            }
            ViewUnbinder un = viewUnbinders.get(viewId);
            if (un == null) {
                viewUnbinders.put(viewId, unbinder);
            }
        }
    }

    /**
     * Keeps the first binder for each view id. A later binder with the same id only supplies its
     * method when the stored binder has none.
     */
    private void addBinder(ViewBinder binder) {
        if (binder != null) {
            int viewId = binder.viewId;
            if (viewBinders == null) {
                viewBinders = new TreeMap<>();
            }
            ViewBinder bind = viewBinders.get(viewId);
            if (bind != null) {
                if (bind.method == null) {
                    bind.setMethod(binder.method);
                }
            } else {
                viewBinders.put(viewId, binder);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast assumes every holder came from createHolder, which is true because
        // onCreateViewHolder always delegates to it.
        unbind((ViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any data is set.
        return items != null ? items.size() : 0;
    }

    public void unbind(ViewHolder holder) {
        // The base callback runs first, before any unbinder is called.
        super.onViewRecycled(holder);
        boolean unbound = false;
        for (Map.Entry<Integer, View> entry : holder.views.entrySet()) {
            int id = entry.getKey();
            ViewUnbinder unbinder = viewUnbinders != null ? viewUnbinders.get(id) : null;
            if (unbinder != null) {
                View view = entry.getValue();
                // The data item is the one last bound to this holder: after notifyDataSetChanged
                // its adapter position is -1.
                Object dataItem = holder.boundItem;
                // boundItem is null for a holder that was never bound, and then no unbinder runs.
                if (dataItem != null) {
                    unbinder.invoke(view, dataItem);
                    unbound = true;
                }
            }
        }
        if (unbound) Log.d("Adapter", "unbounded");
    }

    public void bind(final ViewHolder holder, int position) {
        // dataItem, holder and the listeners set at bind time are captured below; the callbacks
        // receive holder.getAdapterPosition() evaluated at click time, not this position.
        final T dataItem = items.get(position);
        holder.boundItem = dataItem;
        for (final Map.Entry<Integer, View> entry : holder.views.entrySet()) {
            int id = entry.getKey();
            ViewBinder viewBinder = viewBinders.get(id);
            if (viewBinder != null) {
                viewBinder.apply(entry.getValue(), dataItem);
            }
        }
        // The listener is copied when bind runs, so a listener set later only affects rows bound
        // after that. When the listener is null, any listener installed by an earlier bind stays
        // on the recycled item view.
        final URVOnItemCliclListener<T> clickListener = itemClickListener;
        if (clickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(dataItem, holder.getAdapterPosition(), view);
                }
            });
        }
        final URVOnItemLongClickListener<T> longClickListener = itemLongClickListener;
        if (longClickListener != null) {
            holder.itemView.setLongClickable(true);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    longClickListener.onItemLongClick(dataItem, holder.getAdapterPosition(), view);
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
        Log.d("Adapter", "bounded");
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. viewType is ignored,
        // since every row uses the same layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(view, viewBinders);
    }

    @Keep
    public void setItemCliclListener(URVOnItemCliclListener<T> listener) {
        this.itemClickListener = listener;
    }

    @Keep
    public void setItemLongClickListener(URVOnItemLongClickListener<T> listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Replaces the list reference instead of copying it and refreshes every row. A later change to
     * the caller's list shows only after another notify call.
     */
    @Keep
    public void setNewItems(List<T> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

}
