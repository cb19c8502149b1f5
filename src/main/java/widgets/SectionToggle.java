package widgets;

import android.view.View;
import android.widget.ImageView;

/**
 * Expands or collapses a section's content view on click and turns its arrow to match
 * (pointing down when collapsed, up when expanded).
 */
public class SectionToggle implements View.OnClickListener {

	private final ImageView arrow;
	private final View content;
	private boolean expanded;

	public SectionToggle(ImageView arrow, View content, boolean expanded) {
		this.arrow = arrow;
		this.content = content;
		this.expanded = expanded;
		apply();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void toggle() {
		expanded = !expanded;
		apply();
	}

	@Override
	public void onClick(View v) {
		toggle();
	}

	private void apply() {
		content.setVisibility(expanded ? View.VISIBLE : View.GONE);
		arrow.setRotation(expanded ? 180f : 0f);
	}
}
