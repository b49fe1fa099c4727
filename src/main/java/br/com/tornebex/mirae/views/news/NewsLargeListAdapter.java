/*
 * Lays out news lists as a table on large screens. It defines four columns, each tagged with an
 * enum ordinal, and registers itself as the row updater so that it fills each cell's TextView for
 * the column asked for.
 */
package br.com.tornebex.mirae.views.news;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.NewsAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.TableColumn;
import br.com.tornebex.mirae.views.TableColumnAdapter;
import br.com.tornebex.mirae.views.TableColumnRowUpdater;
import br.com.tornebex.util.UnitUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsLargeListAdapter extends TableColumnAdapter<NewsAnswer.News> implements
		TableColumnRowUpdater<NewsAnswer.News> {

	/**
	 * The ordinals serve as column ids, so reordering these constants changes which content
	 * updateColumnRow writes under each header.
	 */
	private enum TableColumnId {
		Date,
		Time,
		Title,
		Source,
	}
	
	
	public NewsLargeListAdapter(Context context, List<NewsAnswer.News> results) {
		super(context, adapterColumns(), results);
		setUpdater(this);
	}
	
	private static List<TableColumn> adapterColumns() {
		List<TableColumn> columns = new ArrayList<TableColumn>();

		columns.add(new TableColumn("Data", TableColumnId.Date.ordinal(), true, UnitUtils.dipToPx(110), UnitUtils.dipToPx(45)));
		columns.add(new TableColumn("Hora", TableColumnId.Time.ordinal(), true, UnitUtils.dipToPx(110)));
		// Title is the only column given -1 instead of a dp width converted to pixels.
		columns.add(new TableColumn("Título", TableColumnId.Title.ordinal(), true, -1));
		columns.add(new TableColumn("Fonte", TableColumnId.Source.ordinal(), true, UnitUtils.dipToPx(150)));
		
		return columns;
	}
	
	
	@Override
	public void updateColumnRow(int columnId, TextView textView, NewsAnswer.News data) {
		textView.setTextSize(15);
		
		// Maps the id back through its ordinal, so an id outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		TableColumnId tableColumnId = TableColumnId.values()[columnId];
		switch (tableColumnId) {
		case Date:
			textView.setText(MiraeUtils.formatDate(data.date));
			break;
		case Time:
			textView.setText(MiraeUtils.formatTime(data.time));
			break;
		case Title:
			// Only title cells get side padding, left-aligned vertical centering and HTML
			// rendering, and only source cells are recolored blue.
			textView.setPadding(UnitUtils.dipToPx(15), 0, UnitUtils.dipToPx(15), 0);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			textView.setText(Html.fromHtml(data.title));
			break;
		case Source:
			textView.setText(data.agency);
			textView.setTextColor(getContext().getResources().getColor(R.color.text_blue));
			break;
		}
	}	
}
