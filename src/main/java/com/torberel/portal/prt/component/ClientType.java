/*
 * Represents a requesting client: the static HTML, WML, XML, TEXT and URL instances name delivery
 * channels with neutral browser data, while the two-argument constructor classifies a raw HTTP
 * user-agent string. Classification fills a browser type, a float version, version text and a
 * platform code; the type and platform are indexes into the TypeString, TypeAbbreviation and
 * PlatformString tables that the getters and browserFamily read back.
 */
package com.torberel.portal.prt.component;

import com.torberel.portal.prt.util.Stringable;

// ----------------------------------------------------------------------
// CLASS ClientType
// ----------------------------------------------------------------------

/**
 * ClientType is used to categorize different kind of clients/requestDispatchers
 * e.g. HTML, WML, XML preparing for <br>
 * different content delivery channels to the requesting client  <br>
 */
public class ClientType extends Stringable {
  //--------------------------------------------------------------
  public static final ClientType HTML = new ClientType("HTML");
  public static final ClientType WML = new ClientType("WML");
  public static final ClientType XML = new ClientType("XML");
  public static final ClientType TEXT = new ClientType("TEXT");
  public static final ClientType URL = new ClientType("URL");

  //--------------------------------------------------------------
  private static final String TypeAbbreviation[] = { "xy", "ie", "nn", "op", "xy", "xy", "xy", "xy", "xy" };
  public static final String TypeString[] = { "OTHER", "MSIE", "Mozilla", "Opera", "Nokia", "UP", "Ericsson", "MSPIE", "Palm" };
  /**
   * NETSCAPE and MOZILLA share value 2, so both map to the "Mozilla" entry of TypeString.
   */
  public static final int
    OTHER = 0,
    MSIE = 1,
    NETSCAPE = 2,
    MOZILLA = 2,
    OPERA = 3,
    NOKIA = 4,
    UP = 5,
    ERICSSON = 6,
    MSPIE = 7,
    PALM = 8;

  //--------------------------------------------------------------
  public static final String PlatformString[] = { "OTHER", "Windows NT", "Win", "Mac", "Linux", "WAP",  "PDA" };
  /**
   * Each value is the index of its name in PlatformString, which determinePlatform relies on.
   */
  public static final int
    OTHER_PLATFORM = 0,
    NT_PLATFORM = 1,
    WIN_PLATFORM = 2,
    MAC_PLATFORM = 3,
    LINUX_PLATFORM = 4,
    WAP_PLATFORM = 5,
    PDA_PLATFORM = 6;
  //--------------------------------------------------------------

  public ClientType(String type) {
    super(type);
    m_browserType = OTHER;
    m_version = 0;
    m_fullVersion = "0.0";
    m_platform = OTHER;
    m_userAgent = "";
  }
  public ClientType(String type, String userAgent ) {
    super(type);
    // A null agent becomes "undefine", which matches no test below and so ends as OTHER.
    if (userAgent == null) userAgent = "undefine";
      m_userAgent = userAgent;

      int i, j;
      
      // Tests run in a fixed order and the first match wins; MSIE comes before the Mozilla test
      // because IE agents also contain "Mozilla", as in the sample further below.
      if ((i = userAgent.indexOf(TypeString[MSIE])) != -1) {
        m_browserType = MSIE;
        // Moves i to the character right after "MSIE"; the loop below pre-increments, so that
        // character is always skipped, then any further blanks. For "...; MSIE 6.0; Windows 98" i
        // ends on '6'.
        i += TypeString[MSIE].length();
        
        // skip blanks ... 
        while (++i < userAgent.length() && userAgent.charAt(i) == ' ');
        // Version text runs to the next ';', here "6.0"; without a later ';' m_fullVersion keeps
        // its default null.
        if ( userAgent.indexOf(';',i) > 0) {
        	m_fullVersion = userAgent.substring( i, userAgent.indexOf(';',i) );	
        }
        
        // read full version number
        for (j=i; j < userAgent.length(); j++) {
          final char ch;
          if (((ch=userAgent.charAt(j)) != ';') && (Character.isDigit(ch)||(ch=='.'))) continue;
          break;
        }
        // m_version is set only when a non-version character ends the digits, so a version running
        // to the end of the string leaves it 0. In the example j stops at ';' and 6.0 is parsed.
        if (j < userAgent.length()) {
          try {
            m_version = Float.parseFloat(userAgent.substring(i, j));
          } catch (NumberFormatException ne) {
          }
        }
        
        // The platform is searched only from j onward; "Windows 98" yields WIN_PLATFORM.
        m_platform = determinePlatform(userAgent, j );
        return;
      }

      // Safari agents are reported as MSIE 6 on MAC_PLATFORM, and this test must precede the
      // Mozilla test; m_fullVersion is not set here.
      if ( userAgent.indexOf("Safari") != -1 ) {
         m_browserType = MSIE;
         m_version = 6;
         m_platform = MAC_PLATFORM;
         return;
      }
      
      // Mozilla/4.0 (compatible; MSIE 6.0; Windows 98 )
      // Mozilla/1.0 ... avantGo
      if ( ((i = userAgent.indexOf(TypeString[NETSCAPE])) != -1) && 
           ((userAgent.indexOf("AvantGo"))==-1) &&  //AvantGo PC Internet Gateway;
           ((userAgent.indexOf("Mozilla/1.0"))== -1) ) { //not avantGo pdf reader ?!
          
         // Agents containing "AvantGo" or "Mozilla/1.0" are kept out of this branch so they can
         // reach the PALM test, unless an earlier device test claims them.
         m_browserType = NETSCAPE;

         // Skips "Mozilla" plus one separator: "Mozilla/5.0 (X11; Linux)" gives version text "5.0"
         // up to the space, version 5.0 and LINUX_PLATFORM.
         i += TypeString[NETSCAPE].length()+1;
         m_fullVersion = userAgent.indexOf(' ',i) != -1 ? userAgent.substring( i, userAgent.indexOf(' ',i) ) : userAgent.substring( i ); 

// read full version number
         for (j=i; j < userAgent.length(); j++) {
            final char ch;
           if (((ch=userAgent.charAt(j)) != ' ') && (Character.isDigit(ch)||(ch=='.'))) continue;
            break;
         }
         if (j < userAgent.length()) {
            try {
               m_version = Float.parseFloat(userAgent.substring(i, j));
            } catch (NumberFormatException ne) {
            }
         }
         
         m_platform = determinePlatform(userAgent, j );
         return;
      }
      
      if ((i = userAgent.indexOf(TypeString[OPERA])) != -1) {
        m_browserType = OPERA;

        // Only agents without "Mozilla" reach this branch. It uses the same scheme: "Opera/9.80
        // (Windows NT 6.1)" gives text "9.80", version 9.8 and NT_PLATFORM.
        i += TypeString[OPERA].length()+1;
        m_fullVersion = userAgent.indexOf(' ',i) != -1 ? userAgent.substring( i, userAgent.indexOf(' ',i) ) : userAgent.substring( i ); 

        // read full version number
        for (j=i; j < userAgent.length(); j++) {
          final char ch;
          if (((ch=userAgent.charAt(j)) != ' ') && (Character.isDigit(ch)||(ch=='.'))) continue;
          break;
        }
        if (j < userAgent.length()) {
          try {
            m_version = Float.parseFloat(userAgent.substring(i, j));
          } catch (NumberFormatException ne) {
          }
        }
        
        m_platform = determinePlatform(userAgent, j );
        return;
      }

        //UP.Browser/4.1.12 (Google CHTML Proxy/1.0) UP.Link/3.2.1.0
      if ( (userAgent.indexOf("Nokia")) != -1) {
        // From here on, device families get fixed versions and a fixed platform instead of parsed
        // values.
        m_browserType = NOKIA;
        m_platform = WAP_PLATFORM;
        m_fullVersion = "0.4";
        m_version = 0.4f;
        return;
      }
      
      if (((userAgent.indexOf("UP."))!= -1) || ((userAgent.indexOf("UP/"))!= -1) ) {
        m_browserType = UP;
        m_platform = WAP_PLATFORM;
        m_fullVersion = "4.1";
        m_version = 4.1f;
        return;
      }


        /*   R380/V1.0 SonyEricssonR520m/R6A Profile/MIDP-1.0 Configur
         *   SonyEricssonR320/R1A Browser/SEMC-Browser/4.1 Profil
         *   SonyEricssonR320/R2A Browser/SEMC-Browser/4.1 Profil
         */
      if (((userAgent.indexOf("R380"))!= -1) || ((userAgent.indexOf("R320")) != -1)) {
        m_browserType = ERICSSON;
        m_platform = WAP_PLATFORM;
        m_fullVersion = "1.0";
        m_version = 1.0f;
        return;
      }

      // Matches any agent containing the uppercase letters "CE", so it can pre-empt the PALM test
      // that follows.
      if ( ((userAgent.indexOf("MSPIE"))!= -1) || ((userAgent.indexOf("CE"))!= -1) ) {
        m_browserType = MSPIE;
        m_platform = PDA_PLATFORM;
        m_fullVersion = "3.0";
        m_version = 3.0f;
        return;
      }

      if (  userAgent.indexOf("AvantGo 3.2") != -1 || userAgent.indexOf("Mozilla/1.0") != -1) {
        m_browserType = PALM;
        m_platform = PDA_PLATFORM;
        m_fullVersion = "3.2";
        m_version = 3.2f;
        return;
      }
      
      
      m_browserType = OTHER;
      m_fullVersion = "0.0";
      m_version = 0;
      m_platform = OTHER_PLATFORM;
      return;
    }

  //--------------------------------------------------------------

    public String getAbbriviation() {
        // Abbreviation plus truncated major version, e.g. MSIE 6.0 gives "ie6" and Opera 9.8 gives
        // "op9".
        return TypeAbbreviation[getBrowserType()] + getMajorVersion();
    }

  public int getBrowserType() {
    return m_browserType;
  }

  public String getBrowserTypeStr() {
    return TypeString[m_browserType];
  }

  public float getVersion() {
    return m_version;
  }

  public String getVersionStr() {
    return m_fullVersion;
  }

  public int getMajorVersion() {
    // The cast to short truncates, so 6.5 gives 6.
    return (short)m_version;
  }

  public int getMinorVersion() {
    // Reads the digits after '.' in the float's text form, so 6.5 gives 5, 6.0 gives 0, and 4.01
    // gives 1 because the leading zero is lost.
    String myVersion = String.valueOf(m_version);
    int len = myVersion.length(), i;
    if (((i = myVersion.indexOf('.')) != -1) && len > i) {
      return Integer.parseInt( myVersion.substring(i+1, len));
    }
    return 0;
  }


  public int getPlatform() {
    return m_platform;
  }

  public String getPlatformStr() {
    return PlatformString[m_platform];
  }

  public String browserFamily() {
    // Joins type name, version text and platform name, e.g. "MSIE/6.0/Win".
    return new StringBuffer().append(TypeString[m_browserType]).append("/")
                    .append(m_fullVersion).append("/")
                      .append(PlatformString[m_platform]).toString();
  }
  public String getHttpUserAgent() {
    return m_userAgent;
  }

  //--------------------------------------------------------------

  //---------------------------------------------------------------
  //DATA
  //---------------------------------------------------------------

  private int m_browserType;
  private float m_version;
  private String m_fullVersion;
  private int m_platform;
  private String m_userAgent;

  /**
   * Tries PlatformString in array order, not by position in the agent, and returns the first name
   * found at or after index; "Windows NT" is listed before "Win", so NT wins. A hit on the "OTHER"
   * entry or no hit at all both give OTHER_PLATFORM.
   */
  private int determinePlatform(String userAgent, int index) {
      int i;
      for (i=0; i<PlatformString.length; i++)
          if (userAgent.indexOf(PlatformString[i], index) != -1)
              break;
      return i < PlatformString.length ? i : OTHER_PLATFORM;
  }

  public String printContent() {
    return new StringBuffer().append("\n***** UserAgent *****\n")
      .append(super.toString())
        .append("\nBrowser Type Str:\t"+TypeString[m_browserType])
          .append("\nBrowser Type:\t"+ m_browserType)
            .append("\nVersion     :\t" + m_version)
              .append("\nVersion Str :\t" + m_fullVersion)
                .append("\nMajorVersion:\t" + getMajorVersion())
                  .append("\nMinorVersion:\t" + getMinorVersion())
                    .append("\nplatform    :\t" + m_platform)
                      .append("\nplatform Str:\t" + PlatformString[m_platform])
                        .append("\nfamily      :\t" + browserFamily())
                          .append("\nUser Agent  :\t" + m_userAgent )    .toString();
  }

}
