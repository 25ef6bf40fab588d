/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform), which no reachable registry
 * serves. A social sharing service is not rebuilt here: Android's share chooser takes its place,
 * and Platform only carries the ShareParams that OnekeyShare hands to the customize callback.
 */
package cn.sharesdk.framework;

public class Platform {

	public static class ShareParams {
		private String title;
		private String text;
		private String url;
		private String imageUrl;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}
}
