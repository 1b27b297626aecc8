// Stand-in for the libsu root-shell library's SuFileOutputStream (com.topjohnwu.superuser.io): writes the
// device's path, under the "libsu.root" folder when that system property is set (see SuFile).
package com.topjohnwu.superuser.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SuFileOutputStream extends FileOutputStream {
  public SuFileOutputStream(String path) throws FileNotFoundException {
    super(SuFile.map(path));
  }

  public SuFileOutputStream(File file, boolean append) throws FileNotFoundException {
    super(SuFile.map(file.getPath()), append);
  }
}
