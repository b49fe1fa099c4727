/*
 * Shows one news item: the constructor inflates the layout and finds three text views, and
 * setExtras, which expects a NewsContentAnswer, fills them with the title, a date, time and source
 * line, and the HTML-rendered body.
 */
package br.com.tornebex.mirae.views.news;

import android.content.Context;
import android.os.Parcelable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.NewsContentAnswer;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.ContainerView;
import br.com.tornebex.mirae.util.MiraeUtils;

public class NewsContent extends LinearLayout implements ContainerView {

	private TextView title;
	private TextView subtitle;
	private TextView content;
	
	public NewsContent(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(getContext()).inflate(R.layout.view_news_content, this, true);
		
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		content = (TextView) findViewById(R.id.content);
	}

	/**
	 * The subtitle joins the formatted date, " às ", the formatted time, " - Fonte: " and the
	 * agency; Html.fromHtml shows markup in content as styled text rather than raw tags.
	 */
	private void showNewsContent(NewsContentAnswer newsContent) {
		title.setText(newsContent.title);
		StringBuilder subtitleS = new StringBuilder();
		subtitleS.append(MiraeUtils.formatDate(newsContent.date))
				 .append(" às ")
		         .append(MiraeUtils.formatTime(newsContent.time))
		         .append(" - Fonte: ")
		         .append(newsContent.agency);
		subtitle.setText(subtitleS.toString());
		content.setText(Html.fromHtml(newsContent.content));
	}

	@Override
	public void setExtras(Parcelable extras) {
		showNewsContent((NewsContentAnswer)extras);		
	}

	/**
	 * Left empty because this view needs nothing from its container.
	 */
	@Override
	public void setContainer(ContainerActivity container) {
	}
	
}
