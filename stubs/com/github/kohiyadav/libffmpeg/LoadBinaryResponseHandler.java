/* Stand-in for the libffmpeg wrapper, which no registry here serves: it runs this machine's ffmpeg program. */
package com.github.kohiyadav.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onSuccess() {
    }

    public void onFailure() {
    }
}
