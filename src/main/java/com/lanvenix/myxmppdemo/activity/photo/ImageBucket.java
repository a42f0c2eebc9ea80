/*
 * Groups the image items of one named bucket together with a count.
 */
package com.lanvenix.myxmppdemo.activity.photo;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
