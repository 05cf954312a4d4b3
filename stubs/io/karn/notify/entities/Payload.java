// Stand-in for the Notify library's Payload (not served here): the notification's meta (click
// intent, cancel on click) and default content (title, text) filled in by the caller's blocks.
package io.karn.notify.entities;

import android.app.PendingIntent;

public final class Payload {

    private Payload() {
    }

    public static class Meta {
        private PendingIntent clickIntent;
        private boolean cancelOnClick = true;

        public PendingIntent getClickIntent() { return clickIntent; }

        public void setClickIntent(PendingIntent clickIntent) { this.clickIntent = clickIntent; }

        public boolean getCancelOnClick() { return cancelOnClick; }

        public void setCancelOnClick(boolean cancelOnClick) { this.cancelOnClick = cancelOnClick; }
    }

    public static final class Content {

        private Content() {
        }

        public static class Default {
            private CharSequence title;
            private CharSequence text;

            public CharSequence getTitle() { return title; }

            public void setTitle(CharSequence title) { this.title = title; }

            public CharSequence getText() { return text; }

            public void setText(CharSequence text) { this.text = text; }
        }
    }
}
