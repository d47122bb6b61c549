/* Stand-in for Aliyun's VOD player (not served): what a video is played by. */
package com.aliyun.vodplayer.media;

public class AliyunPlayAuth {
    String vid;
    String playAuth;
    String quality;

    public static class AliyunPlayAuthBuilder {
        private final AliyunPlayAuth auth = new AliyunPlayAuth();

        public void setVid(String vid) {
            auth.vid = vid;
        }

        public void setPlayAuth(String playAuth) {
            auth.playAuth = playAuth;
        }

        public void setQuality(String quality) {
            auth.quality = quality;
        }

        public AliyunPlayAuth build() {
            return auth;
        }
    }
}
