// Stand-in for the Perforce client library: a file spec with fstat details.
package com.telsalix.p4java.core.file;

public interface IExtendedFileSpec extends IFileSpec {
}
