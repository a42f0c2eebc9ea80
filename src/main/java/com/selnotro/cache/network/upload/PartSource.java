package com.selnotro.cache.network.upload;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface that describes a file like part source.
 *  
 */
public interface PartSource {
  
  /** 
   * Gets the length of the underlying file, in bytes.
   *
   * @return the file length
   */
  public long getLength();

    /**
     * Gets the shortened version of the filename, without path information.
     * 
     * @return the file name
     */
    public String getFileName();

    /**
     * Create the InputStream to read from.  Can NOT return null.
     *
     * @throws java.io.IOException if an exception occurs
     * @return the new input stream
     */
    public InputStream createInputStream() throws IOException;

}
