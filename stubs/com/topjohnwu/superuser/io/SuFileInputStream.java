// Stand-in for the libsu root-shell library's SuFileInputStream (com.topjohnwu.superuser.io): reads the
// device's path, under the "libsu.root" folder when that system property is set (see SuFile).
package com.topjohnwu.superuser.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SuFileInputStream extends FileInputStream {
  public SuFileInputStream(File file) throws FileNotFoundException {
    super(SuFile.map(file.getPath()));
  }
}
