/*
 * Feeds a ListView one inflated view_news_item row for each NewsAnswer.News in the list passed in,
 * and reuses the row views that the ListView hands back.
 */
package br.com.tornebex.mirae.views.news;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.NewsAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;

import java.util.List;

/**
 * The news list of small screens: one view_news_item row a headline. It wraps the list it is
 * given, so rows added to or cleared from that list show after notifyDataSetChanged.
 */
public class NewsListAdapter extends BaseAdapter {
	private Context context;
	private List<NewsAnswer.News> results;

	public NewsListAdapter(Context context, List<NewsAnswer.News> results) {
		this.context = context;
		this.results = results;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	/**
	 * The position doubles as the id, so ids do not stay with a headline when rows are added or
	 * cleared.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every row field is set on each call, so a recycled convertView never keeps the previous
	 * headline's texts. The date and time go through MiraeUtils formatting, and the title goes
	 * through Html.fromHtml, so any markup in it is rendered rather than shown as text.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.view_news_item, parent, false);

		NewsAnswer.News news = results.get(position);
		((TextView) convertView.findViewById(R.id.date)).setText(MiraeUtils.formatDate(news.date));
		((TextView) convertView.findViewById(R.id.time)).setText(MiraeUtils.formatTime(news.time));
		((TextView) convertView.findViewById(R.id.title)).setText(Html.fromHtml(news.title));
		((TextView) convertView.findViewById(R.id.subtitle)).setText(news.agency);
		return convertView;
	}
}
