// Stand-in for the terminal maker's SUNMI printer service interface: only the
// methods that SunmiPrinterBackend calls. Not the maker's file.
package woyou.aidlservice.jiuiv5;

import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {
    int updatePrinterState();
    String getPrinterModal();
    String getServiceVersion();
    String getPrinterVersion();
    void printerInit(in ICallback callback);
    void setAlignment(int alignment, in ICallback callback);
    void setFontSize(float fontsize, in ICallback callback);
    void printText(String text, in ICallback callback);
    void printQRCode(String data, int modulesize, int errorlevel, in ICallback callback);
    void lineWrap(int n, in ICallback callback);
}
