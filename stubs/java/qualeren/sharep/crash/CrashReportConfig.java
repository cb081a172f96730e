/* Stand-in for the maker's crash-report settings: ACRA's defaults. */
package qualeren.sharep.crash;

import org.acra.ACRAConfiguration;

public class CrashReportConfig extends ACRAConfiguration {
}
