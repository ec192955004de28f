<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a design service log file (<log id><entry time timestamp level><message/></entry></log>)
     as a table in a browser; the log file links it as display/log.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/log">
    <html>
      <head>
        <title>Log <xsl:value-of select="@id"/></title>
        <link rel="stylesheet" type="text/css" href="display/log.css"/>
      </head>
      <body>
        <h1>Log <xsl:value-of select="@id"/></h1>
        <table>
          <tr><th>Time</th><th>Level</th><th>Message</th></tr>
          <xsl:for-each select="entry">
            <tr class="level{normalize-space(@level)}">
              <td class="time"><xsl:value-of select="@time"/></td>
              <td class="level"><xsl:value-of select="@level"/></td>
              <td class="message"><xsl:value-of select="message"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
