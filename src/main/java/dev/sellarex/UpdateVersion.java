/*
 * Decides whether a remote release is newer than the installed one. Versions are compared number
 * segment by number segment, then by pre-release suffix, and build numbers only break a tie
 * between equal versions.
 */
package dev.sellarex;

public final class UpdateVersion {
    private UpdateVersion(){}
    public static boolean newer(String remote,long remoteBuild,String installed,long installedBuild){
        // Both versions must start with a digit and be at most 60 characters from a limited
        // character set, and the remote build must be at least 1; otherwise no update is reported.
        if(remote==null||installed==null||remoteBuild<1||!remote.matches("[0-9][a-zA-Z0-9.+_-]{0,59}")||!installed.matches("[0-9][a-zA-Z0-9.+_-]{0,59}"))return false;
        int order=compare(remote,installed);return order>0||order==0&&remoteBuild>installedBuild;
    }
    static int compare(String a,String b){
        String[] left=parts(a),right=parts(b),an=left[0].split("\\."),bn=right[0].split("\\.");
        for(int i=0;i<Math.max(an.length,bn.length);i++){
            // Missing segments count as 0, so "1.2" equals "1.2.0". Segments are parsed as
            // BigInteger, so long ones cannot overflow.
            String x=i<an.length?an[i]:"0",y=i<bn.length?bn[i]:"0";int n=number(x).compareTo(number(y));if(n!=0)return n;
        }
        String ap=left.length>1?left[1]:"",bp=right.length>1?right[1]:"";
        // A version without a pre-release suffix ranks above one with a suffix.
        if(ap.isEmpty()||bp.isEmpty())return ap.isEmpty()?(bp.isEmpty()?0:1):-1;
        String[] at=ap.split("[._-]"),bt=bp.split("[._-]");
        for(int i=0;i<Math.min(at.length,bt.length);i++){
            boolean ai=at[i].matches("[0-9]+"),bi=bt[i].matches("[0-9]+");
            // Numeric identifiers compare by value and rank below text identifiers, while text
            // compares lexically; for example "beta.2" against "beta.10" returns a negative
            // result.
            int n=ai&&bi?number(at[i]).compareTo(number(bt[i])):ai!=bi?(ai?-1:1):at[i].compareTo(bt[i]);
            if(n!=0)return n;
        }
        // When all shared identifiers are equal, the longer suffix wins, so "rc.1" ranks above
        // "rc".
        return Integer.compare(at.length,bt.length);
    }
    private static java.math.BigInteger number(String value){return value.matches("[0-9]+")?new java.math.BigInteger(value):java.math.BigInteger.ZERO;}
    // Drops the "-26.3" game suffix and build metadata, then splits off the pre-release part.
    private static String[] parts(String value){
        // For example, "2.1-rc.1-26.3" becomes "2.1-rc.1" and then ["2.1", "rc.1"].
        return value.replaceFirst("-26\\.3$","").split("\\+",2)[0].split("-",2);
    }
}
