/* Stand-in for the libffmpeg wrapper, which no registry here serves: it runs this machine's ffmpeg program. */
package com.github.kohiyadav.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
