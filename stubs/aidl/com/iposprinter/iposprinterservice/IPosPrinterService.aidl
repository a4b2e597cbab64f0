// Stand-in for the terminal maker's iPOS printer service interface: only the
// methods that IposPrinterBackend calls. Not the maker's file.
package com.iposprinter.iposprinterservice;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;

interface IPosPrinterService {
    int getPrinterStatus();
    void printerInit(in IPosPrinterCallback callback);
    void setPrinterPrintAlignment(int alignment, in IPosPrinterCallback callback);
    void setPrinterPrintFontSize(int fontsize, in IPosPrinterCallback callback);
    void printText(String text, in IPosPrinterCallback callback);
    void printQRCode(String data, int modulesize, int mErrorLevel, in IPosPrinterCallback callback);
    void printerPerformPrint(int feedlines, in IPosPrinterCallback callback);
}
