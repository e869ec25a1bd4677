/*
 * Drives the two tabs in the event screen that choose whether the user adds a comment or a note.
 * The constructor looks up the tab views in the activity, so it must run after the activity's
 * layout is set. It wires each tab's click to set messageType and call refreshTabs, which restyles
 * both tabs from that field. The tab container starts hidden.
 */
package com.belsatro.util;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belsatro.activity.EventActivity;
import com.belsatro.models.Event;
import com.engiollc.belsatro.R;

public class AddMessageTypeHelper {

  public int activeColor;
  public int inactiveColor;

  public enum AddMessageType {
    Comment, Note
  }

  /**
   * Taken from the event's add_vendor_note permission when the helper is built.
   */
  public boolean canAddVendorNote;
  /**
   * Comment is selected until the user taps the note tab.
   */
  public AddMessageType messageType = AddMessageType.Comment;

  public View messageTypeTabs;
  public TextView commentText;
  public View commentHighlight;
  public TextView noteText;
  public View noteHighlight;

  public AddMessageTypeHelper(final EventActivity eventActivity, Event event) {
    canAddVendorNote = event.hasEventPermission("add_vendor_note");
    activeColor = ContextCompat.getColor(eventActivity, R.color.flatBlue);
    inactiveColor = ContextCompat.getColor(eventActivity, R.color.black50);

    messageTypeTabs = eventActivity.findViewById(R.id.message_type_tabs);
    messageTypeTabs.setVisibility(View.GONE);
    commentText = eventActivity.findViewById(R.id.add_comment_text);
    commentHighlight = eventActivity.findViewById(R.id.add_comment_tab_highlight);
    noteText = eventActivity.findViewById(R.id.add_note_tab_text);
    noteHighlight = eventActivity.findViewById(R.id.add_note_tab_highlight);

    eventActivity.findViewById(R.id.add_comment_tab).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        messageType = AddMessageType.Comment;
        refreshTabs();
      }
    });

    eventActivity.findViewById(R.id.add_note_tab).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        messageType = AddMessageType.Note;
        refreshTabs();
      }
    });

    refreshTabs();
  }

  public void refreshTabs() {
    // Each case sets one tab to the active color with its highlight shown, and the other to the
    // inactive color with its highlight gone.
    switch (messageType) {
      case Comment:
        commentText.setTextColor(activeColor);
        commentHighlight.setVisibility(View.VISIBLE);
        noteText.setTextColor(inactiveColor);
        noteHighlight.setVisibility(View.GONE);
        break;
      case Note:
        commentText.setTextColor(inactiveColor);
        commentHighlight.setVisibility(View.GONE);
        noteText.setTextColor(activeColor);
        noteHighlight.setVisibility(View.VISIBLE);
        break;
    }
  }
}
