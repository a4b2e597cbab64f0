// Stand-in for the terminal maker's iPOS printer callback interface: only the
// methods that IposPrinterBackend implements. Not the maker's file.
package com.iposprinter.iposprinterservice;

interface IPosPrinterCallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
}
