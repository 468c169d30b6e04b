/*
 * print() returns null here, whereas the platform's PrintManager returns the PrintJob it starts.
 */
package org.belnefen.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the device's print service, which Robolectric lacks: print() records the name
// and attributes of the job it is handed instead of printing it.
@Implements(PrintManager.class)
public class ShadowPrintManager {
    public String jobName;
    public PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        this.jobName = name;
        this.attributes = attributes;
        return null;
    }
}
