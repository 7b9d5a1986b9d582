// Stand-in for ksoap2's org.ksoap2.SoapFault (the library is served by no registry):
// the <Fault> that a server answers instead of a result; HttpTransportSE puts it in envelope.bodyIn.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultstring;
}
