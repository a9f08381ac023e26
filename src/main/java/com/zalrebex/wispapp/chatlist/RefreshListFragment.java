/*
 * Wraps the standard ListFragment view in a SwipeRefreshLayout subclass, so pulling down at the
 * top of the list calls the refresh listener. A pull is only taken when the list is visible and
 * cannot scroll further up. setOnRefreshListener and setColorScheme need onCreateView to have run
 * first. Before that, setRefreshing does nothing.
 */
package com.zalrebex.wispapp.chatlist;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class RefreshListFragment extends ListFragment {

  private SwipeRefreshLayout refreshLayout;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View listView = super.onCreateView(inflater, container, savedInstanceState);

    // container must not be null, since its context builds the layout.
    refreshLayout = new ListScrollRefreshLayout(container.getContext());
    refreshLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    return refreshLayout;
  }

  @Override
  public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
    refreshLayout.setOnRefreshListener(listener);
  }

  public void setRefreshing(boolean refreshing) {
    if(refreshLayout!=null){
    	refreshLayout.setRefreshing(refreshing);
    }
  }

  public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
    refreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
  }

  /**
   * On API 14 and newer, ViewCompat decides. On older versions, the list counts as scrolled when
   * the first visible position is past 0 or the first child's top sits above the top padding: a
   * child at top -5 with padding 0 gives true.
   */
  private static boolean canListScrollUp(ListView listView) {
    if (android.os.Build.VERSION.SDK_INT >= 14) {
      return ViewCompat.canScrollVertically(listView, -1);
    }
    else {
      // An empty list counts as being at the top, so the pull gesture is allowed.
      if (listView.getChildCount() == 0) {
        return false;
      } else if (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getPaddingTop()) {
        return true;
      }
      return false;
    }
  }

  private class ListScrollRefreshLayout extends SwipeRefreshLayout {
    public ListScrollRefreshLayout(Context context) {
      super(context);
    }

    @Override
    public boolean canChildScrollUp() {
      // Uses the outer fragment's list, so pulls are refused while that list is hidden.
      final ListView listView = getListView();
      return listView.getVisibility() == ListView.VISIBLE && canListScrollUp(listView);
    }
  }
}
