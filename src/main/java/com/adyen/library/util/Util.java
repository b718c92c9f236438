package com.adyen.library.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Pair;

import com.adyen.adyenpos.DAO.InitiatedTransaction.CardScheme;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.LogEvent;
import com.adyen.library.LogEvent.LogType;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.real.tasks.StoreLogTask;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest.EventType;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.w3c.dom.Document;

/**
 * Collection of utilities.
 */
public class Util {

  private static final String tag = "adyen-lib-" + Util.class.getSimpleName();

  private static final Pattern intPattern = Pattern.compile("(\\d+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  /**
   * Messages logged before a tender reference is known. Within this class it is only touched
   * inside the synchronized logTransaction.
   */
  private static final List<Pair<String, String>> unbondedMessages = new ArrayList<Pair<String, String>>();


  public static boolean isEmulatorMode() {
    // Emulator detection rests only on a case-sensitive "sdk" in the model name.
    return Build.MODEL.contains("sdk");
  }

  /**
   * Case-insensitive match of a brand name to a card scheme. A null or unknown brand gives null.
   */
  public static CardScheme convertBrandToCardScheme(String brand) {
    CardScheme cmb = null;

    if ("VISA".equalsIgnoreCase(brand)) {
      cmb = CardScheme.VISA_VISA;
    } else if ("MC".equalsIgnoreCase(brand)) {
      cmb = CardScheme.MasterCard_MasterCard;
    } else if ("AMEX".equalsIgnoreCase(brand)) {
      cmb = CardScheme.AmericanExpress;
    } else if ("JCB".equalsIgnoreCase(brand)) {
      cmb = CardScheme.JCB;
    } else if ("SOLO".equalsIgnoreCase(brand)) {
      cmb = CardScheme.Solo;
    } else if ("MAESTRO".equalsIgnoreCase(brand)) {
      cmb = CardScheme.MasterCard_Maestro;
    } else if ("DINERS".equalsIgnoreCase(brand)) {
      cmb = CardScheme.DinersClub;
    } else if ("VISADANKORT".equalsIgnoreCase(brand)) {
      cmb = CardScheme.VISA_Dankort;
    } else if ("ELECTRON".equalsIgnoreCase(brand)) {
      cmb = CardScheme.VISA_Electron;
    } else if ("DANKORT".equalsIgnoreCase(brand)) {
      cmb = CardScheme.Dankort;
    } else if ("MCDEBIT".equalsIgnoreCase(brand)) {
      cmb = CardScheme.MasterCard_Debit;
    } else if ("BCMC".equalsIgnoreCase(brand)) {
      cmb = CardScheme.BCMC;
    } else if ("LASER".equalsIgnoreCase(brand)) {
      cmb = CardScheme.Laser;
    } else if ("MAESTROUK".equalsIgnoreCase(brand)) {
      cmb = CardScheme.MasterCard_MaestroUK;
    } else if ("DISCOVER".equalsIgnoreCase(brand)) {
      cmb = CardScheme.Discover;
    }

    return cmb;
  }

  /**
   * Maps an EMV AID to a card scheme by prefix. The first matching branch wins, so the order of
   * the checks matters. A null or unmatched AID gives null.
   */
  public static CardScheme convertAidToCardScheme(String AID) {
    CardScheme cmb = null;
    if (AID != null) {
      if (AID.startsWith("A0000000031010")) {
        cmb = CardScheme.VISA_VISA;
      } else if (AID.startsWith("A0000000032010")) {
        cmb = CardScheme.VISA_Electron;
      } else if (AID.startsWith("A0000000031020")) {
        cmb = CardScheme.VISA_V_PAY;
      } else if (AID.startsWith("A0000000038010")) {
        cmb = CardScheme.VISA_PLUS;
      } else if (AID.startsWith("A0000000041010")) {
        cmb = CardScheme.MasterCard_MasterCard;
      } else if (AID.startsWith("A0000000049999")) {
        cmb = CardScheme.MasterCard_MasterCard;
      } else if (AID.startsWith("A0000000043060")) {
        cmb = CardScheme.MasterCard_Maestro;
      } else if (AID.startsWith("A0000000046000")) {
        cmb = CardScheme.MasterCard_Cirrus;
      } else if (AID.startsWith("A0000000050001")) {
        cmb = CardScheme.MasterCard_MaestroUK;
      } else if (AID.startsWith("A0000000050002")) {
        cmb = CardScheme.Solo;
      } else if (AID.startsWith("A00000002501")) {
        cmb = CardScheme.AmericanExpress;
      } else if (AID.startsWith("A0000005241010")) {
        cmb = CardScheme.RuPay;
      } else if (AID.startsWith("A0000001523010")) {
        cmb = CardScheme.Discover;
      } else if (AID.startsWith("A0000002771010")) {
        cmb = CardScheme.interac;
      } else if (AID.startsWith("A0000000651010")) {
        cmb = CardScheme.JCB;
      } else if (AID.startsWith("A0000000291010")) {
        cmb = CardScheme.Link;
      } else if (AID.startsWith("A00000001211010")) {
        cmb = CardScheme.Dankort;
      } else if (AID.startsWith("A00000001410001")) {
        cmb = CardScheme.CoGeBan;
      } else if (AID.startsWith("A00000001544442")) {
        cmb = CardScheme.Banrisul;
      } else if (AID.startsWith("A0000003591010028001")) {
        cmb = CardScheme.ZKA;
      } else if (AID.startsWith("A0000000421010")) {
        cmb = CardScheme.CB;
      } else if (AID.startsWith("A000000003")) {
        cmb = CardScheme.VISA_VISA;
      } else if (AID.startsWith("A000000004")) {
        cmb = CardScheme.MasterCard_MasterCard;
      } else if (AID.startsWith("A000000025")) {
        cmb = CardScheme.AmericanExpress;
      }
    }
    new StringBuilder("AID[").append(AID).append("] converted into Cardscheme[").append(cmb).append("]");
    return cmb;
  }

  /**
   * Method : We parse the soap message to detect if an error exists.<br/>
   * Expectation: This soap message that is parsed comes from the server with a certain format<br/>
   * when an error has been generated server side.
   * @param soapResult the soap string result to be parsed
   * @return the faultstring value, an empty string if there is none, or null if soapResult is null.
   */
  public static String getSoapError(String soapResult) {
    String errorDescription = null;

    if (soapResult != null) {

      Document doc = (Document) XmlUtil.parseXml(soapResult);
      errorDescription = XmlUtil.getElementValue(doc, "faultstring");
    }
    return errorDescription;
  }

  /**
   * Extracting the error message from an html page.
   * @param htmlResponse the html page
   * @return the "HTTP Status" text with the status code, the text between the h1 tags, or null
   */
  public static String getHtmlError(String htmlResponse) {
    String errorDescription = null;
    // Only responses that begin exactly with "<html>", with no leading whitespace and in lower
    // case, are examined; all others give null.
    if (htmlResponse != null && htmlResponse.startsWith("<html>")) {
      /**
       * HTTP status page
       */
      if (htmlResponse.contains("HTTP Status")) {
        int iStatus = htmlResponse.indexOf("HTTP Status");
        // Keeps 15 characters starting at "HTTP Status", which is the 11-character label plus the
        // next four, e.g. "HTTP Status 404".
        errorDescription = htmlResponse.substring(iStatus, iStatus + 15);
      } else {
        /*
         * Page with an h1 heading
         */
        if(htmlResponse.contains("<h1>") && htmlResponse.contains("</h1>")) {
        	// Skips the four characters of "<h1>"; only the first h1 pair is used.
        	int iStart = htmlResponse.indexOf("<h1>") + 4;
        	int iEnd = htmlResponse.indexOf("</h1>");
        	errorDescription = htmlResponse.substring(iStart, iEnd);
        }
      }
    }
    return errorDescription;
  }

  /**
   * Shortens strings longer than 128 characters to their first and last 32 characters, with a note on how many
   * characters are left out in between. Shorter strings are returned unchanged.
   * @param bouncerOutput - the string to shorten
   * @return a possible more condensed set of characters
   */
  public static String getCondensedString(String bouncerOutput) {
    if ((bouncerOutput != null) && (bouncerOutput.length() > 128)) {
      StringBuffer condensedOutput = new StringBuffer(bouncerOutput.substring(0, 32));
      // Example: a 200-character string keeps its first 32 and last 32 characters, with "... 136
      // characters not shown ..." between them. Strings of up to 128 characters come back
      // unchanged.
      condensedOutput.append(String.format("... %s characters not shown ...", bouncerOutput.length() - 64));
      condensedOutput.append(bouncerOutput.substring(bouncerOutput.length() - 32, bouncerOutput.length()));
      return condensedOutput.toString();
    } else {
      return bouncerOutput;
    }
  }

  /**
   * Discounting
   * @param total
   *          - The total amount
   * @param level
   *          - The discount percentage
   * @return discounted total
   */
  public static long getDiscount(long total, long level) {
    // Integer division truncates: total 1999 with level 15 gives 1999 - 29985/100 = 1999 - 299 =
    // 1700.
    return total - (total * level) / 100;
  }

  /**
   * Extract an int from a string The first int like 1234 that has been found will be extracted the rest will be ignored
   * @param inputString - This might be a string with the following format 123aaa888
   * @return the first integer value in the list the example 123, or -1 if none can be read
   */
  public static int extractInt(String inputString) {
    // Returns -1 when there are no digits, and also when the digit run does not fit in an int,
    // because the parse failure is swallowed. Leading zeros vanish: "VP012345" gives 12345.
    int iResult = -1;
    if (inputString != null && !"".equalsIgnoreCase(inputString)) {
      Matcher matchPattern = intPattern.matcher(inputString);
      if (matchPattern.find()) {
        String digits = matchPattern.group(1);
        try {
          iResult = Integer.parseInt(digits);
        } catch (Exception e) {
        }
      }
    }
    return iResult;
  }

  private static final String exceptionNameTag = "Exception:";

  public static String extractExceptionMessage(String exceptionMessage) {
	// Keeps the text after the first "Exception:", including any leading space:
	// "java.io.IOException: timeout" gives " timeout".
	if (exceptionMessage != null && exceptionMessage.contains(exceptionNameTag)) {
	  int startIndex = exceptionMessage.indexOf(exceptionNameTag);
	  exceptionMessage = exceptionMessage.substring(startIndex + exceptionNameTag.length() );
	}
	return exceptionMessage;
  }

  public static String listToString(List<String> stringList, String delimiter) {
    if (stringList == null) {
      return "";
    }
    String csvList = new String();
    for (String element : stringList) {
      csvList += element + delimiter;
    }
    // A non-null empty list gives an empty string here, before the trailing delimiter is cut off.
    if (csvList.length() == 0) {
      return "";
    }
    return csvList.substring(0, csvList.length() - delimiter.length());

  }

  public static List<String> stringToList(String stringList, String delimiter) {
    if (stringList == null) {
      // A null input gives a one-element list holding an empty string, not an empty list. split
      // takes a regular expression, so delimiters like "." or "|" must be escaped. Both results
      // are fixed-size lists.
      return Arrays.asList("");
    }
    return Arrays.asList(stringList.split(delimiter));
  }

  public static boolean isTransactionFinalState(String tenderState) {
    boolean isTerminal = false;
    try {
      // valueOf throws for a null or unknown name; the exception is logged and false is returned.
      // So a null String gives false, while a null enum in the overload below gives true.
      isTerminal = isTransactionFinalState(TenderStates.valueOf(tenderState));
    } catch (Exception e) {
      LogDiagnose.e(tag, "", e, false);
    }
    return isTerminal;
  }

  public static boolean isTransactionFinalState(TenderStates tenderState) {
    // A null state counts as final.
    return ((tenderState == null) || (TenderStates.APPROVED == tenderState)
        || (TenderStates.DECLINED == tenderState)
        || (TenderStates.CANCELLED == tenderState) || (TenderStates.ERROR == tenderState));
  }

  /**
   * creates ip address out of digits that fit in the current local subnet
   * @param digits :(1) the first digit replaces the last digit of the third part of the local ip address,
   *          the remaining digits (leading zeros stripped) become the fourth part
   * @param context :(2)the context to extract the local ip address.
   * @return ip address
   */
  public static String digitsToAddress(String digits, Context context) {
    String applicationServerAddress;

    /*
     * Extract current ip address from context
     */
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
    String localIp = Formatter.formatIpAddress(ipAddress);

    String adyenIpList[] = localIp.split("\\.");

    adyenIpList[2] = adyenIpList[2].substring(0, adyenIpList[2].length() - 1) + digits.charAt(0);
    adyenIpList[3] = digits.substring(1);

    /*
     * Strip leading zeros to make a valid ip address
     */
    while (adyenIpList[3].startsWith("0")) {
      adyenIpList[3] = adyenIpList[3].substring(1);
    }

    /*
     * build final adres
     */
    applicationServerAddress = adyenIpList[0] + "." + adyenIpList[1] + "." + adyenIpList[2] + "." + adyenIpList[3];

    return applicationServerAddress;
  }

  /**
   * generate payment reference
   * @param context :(1) used to get date format corresponding to current locale
   * @return payment reference containing a string of 5 random uppercase letters and the current date
   */
  public static String generatePaymentReference(Context context) {
    StringBuilder reference = new StringBuilder();
    for (int i = 0; i < 5; i++) {
      // Math.random() is in [0, 1), so the value lies in [65, 91) and truncates to 65..90, which
      // is 'A'..'Z'.
      reference.append((char) (Math.random() * 26 + 65));
    }
    reference.append(" ");
    reference.append(getFormatDateString(context));
    return reference.toString();
  }

  public static String getFormatDateString(Context context) {
    Date date = new Date();
    return DateFormat.getDateFormat(context).format(date);
  }
  
  /**
   * Checksum over the given parameters: the characters of amount (offset '0') and of currency and result
   * (offset '@') are summed and multiplied by the sum of the characters of sessionid (offset '0', 1 when zero),
   * modulo 100.
   * @param amount
   * @param currency
   * @param sessionid
   * @param result
   * @return the checksum as decimal string
   */
  public static String computeCheckSum(String amount, String currency, String sessionid, String result) {
	  // All four arguments must be non-null; calling toCharArray or concatenating them is the
	  // first use.
	  int base = 64;
	  int zeros = 48;
	  long mod = 100;
	  long checksumsum=0;
	  for (char c : amount.toCharArray())
		  checksumsum += (int)c-zeros;
	  for (char c : (currency+result).toCharArray())
		  checksumsum += (int)c-base;
	  long sidsum = 0; 
	  for (char c : sessionid.toCharArray())
		  sidsum += (int)c-zeros;
	  // A zero sum (empty sessionid, or only '0' characters) would zero every checksum, so 1 is
	  // used instead.
	  if(sidsum==0)
		  sidsum = 1;
	  // Multiplication happens before the modulo. Example: amount "12" gives 1+2=3, currency "EUR"
	  // with result "A" gives 5+21+18+1=45, so the sum is 48; sessionid "7" gives 7, and 48*7=336
	  // % 100 gives "36". Characters below the offsets add negative amounts, and Java's % keeps
	  // the sign, so the result can be negative.
	  long realsum = checksumsum*sidsum%mod;
	  return Long.toString(realsum);
  }


  /**
   * Same states that isTransactionFinalState accepts, apart from null.
   */
  public static String[] getAllFinalStates() {
    String[] finalStates = {TenderStates.APPROVED.name(), TenderStates.DECLINED.name(), TenderStates.CANCELLED.name(),
        TenderStates.ERROR.name()};
    return finalStates;
  }

  public static String[] getAllProcessingStates() {
    String[] processingStates = {ProcessingState.InProgress.name(), ProcessingState.Processed.name(),
        ProcessingState.Reversed.name()};
    ;
    return processingStates;
  }

  public static String[] getTechnicalReversalStates() {
    String[] reversalProcessing = {ProcessingState.InProgress.name()};
    return reversalProcessing;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static void executeTask(AsyncTask<Void, Void, Void> task) {
    // From API 11 on, plain execute() runs tasks one after another on a single background thread,
    // so the thread pool is chosen explicitly to let tasks run in parallel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    } else {
      task.execute((Void[]) null);
    }
  }

  /**
   * Builds refund data from a payment; the description serves as both the reference and the
   * originator's reference. Terminal identification prefers the payment's tid, then a number
   * parsed from the terminal id, and finally the terminal id unchanged.
   */
  public static RefundData getRefundData(Payment payment) {

    RefundData refundData = new RefundData();

    refundData.setReference(payment.getDescription());
    refundData.setOriginatorsTransactionReference(payment.getDescription());
    refundData.setModificationAmount(payment.getAmount());
    refundData.setOriginalReference(payment.getPspReference());
    refundData.setTenderReference(payment.getTenderReference());
    refundData.setUniqueTerminalId(payment.getTerminalId());

    String tidWithLeadingZeros = null;
    if (!Text.isEmptyOrNull(payment.getTid())) {
      tidWithLeadingZeros = payment.getTid();
    } else {
      int extractTid = extractInt(payment.getTerminalId()); // assuming e.g. VP012345
      if (extractTid >= 0) {
        // Pads to eight digits: terminal id "VP012345" gives 12345 and then "00012345".
        tidWithLeadingZeros = String.format(Locale.US, "%08d", extractTid);
      }
    }
    if (!Text.isEmptyOrNull(tidWithLeadingZeros)) {
      refundData.setTerminalIdentification(tidWithLeadingZeros);
      // as srcId an 8 digit string with leading zeros is used
      if (tidWithLeadingZeros.length() == 8) {
        // Drops the first three characters, reparses the rest and pads back to eight digits. For
        // example "12345678" gives "45678", then 45678, then "00045678".
        int tidWithoutLeadingZeros = extractInt(tidWithLeadingZeros.substring(3));
        refundData.setSrcId(String.format(Locale.US, "%08d", tidWithoutLeadingZeros));
      } else {
        refundData.setSrcId(payment.getTerminalId());
      }

    } else {
      refundData.setTerminalIdentification(payment.getTerminalId());
      refundData.setSrcId(payment.getTerminalId());
    }

    return refundData;
  }

  /**
   * logs directly if tenderReference is known, otherwise stores until txRef has been obtained
   * @param tag
   * @param data
   * @param tenderReference  when null or empty the message is held back until a call with a tenderReference
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static synchronized void logTransaction(String tag, String data, String tenderReference) {
    if (Text.isEmptyOrNull(tenderReference)) {
      // store unbonded message instead
      unbondedMessages.add(new Pair<String, String>(tag, data));
    } else {
      // Held-back messages are stored before the current one so they keep their order. All of them
      // are attributed to the first non-empty tender reference that arrives.
      if (unbondedMessages.size() > 0) {
        // first store the held back messages with this tenderReference
        for (Pair<String, String> pair : unbondedMessages) {
          storeLogTransaction(pair.first, pair.second, tenderReference);
        }
        unbondedMessages.clear();
      }
      storeLogTransaction(tag, data, tenderReference);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void storeLogTransaction(String tag, String data, String tenderReference) {
    // Any exception while building or starting the task drops the event silently; logging never
    // throws to the caller.
    try {
      DevicePreferences devPrefs = new DevicePreferences(LibraryReal.getLib().getContext());
      LogEvent logEvent = new LogEvent()
                              .setLogType(LogType.TRANSACTION)
                              .setTag(tag)
                              .setTenderReference(tenderReference)
                              .setUniqueTerminalId(devPrefs.getTerminalId())
                              .setTimeStamp(System.currentTimeMillis())
                              .setData(data);

      // store in a background thread.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        new StoreLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logEvent);
      } else {
        new StoreLogTask().execute(logEvent);
      }

    } catch (Exception e) {
      // donothing
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static void logDiagnoses(String data, String tag, EventType diagnoseEventType, boolean logTerminalId, StackTraceElement stackTraceElement) {

    try {
      LogEvent logEvent = new LogEvent()
                              .setLogType(LogType.DIAGNOSE)
                              .setTag(tag)
                              .setEventType(diagnoseEventType)
                              .setTimeStamp(System.currentTimeMillis())
                              .setData(data);

      // Device preferences are only read when logTerminalId is set.
      if (logTerminalId) {
        DevicePreferences devPrefs = new DevicePreferences(LibraryReal.getLib().getContext());
        logEvent.setUniqueTerminalId(devPrefs.getTerminalId());
      }

      // Source location details are attached only when a stack trace element is given.
      if (stackTraceElement != null) {
        String component = String.format("Android lib version:%s, device [model:%s, version:%s, build:%s]",
                                "1.9p22",
                                Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY);
        logEvent.setComponent(component)
            .setComponentDetail(stackTraceElement.getFileName())
            .setKey1(stackTraceElement.getClassName())
            .setKey2(stackTraceElement.getMethodName())
            .setKey3(Integer.toString(stackTraceElement.getLineNumber()));
      }

      // store in a background thread.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        new StoreLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logEvent);
      } else {
        new StoreLogTask().execute(logEvent);
      }

    } catch (Exception e) {
      // donothing
    }
  }

  /**
   * compute a checksum value of Receipt object
   * @param receipt the receipt object
   * @return checksum as  number
   */
  public static long calculateChecksumReceipt(Receipt receipt) {
	  long crcValue=0;
	  
	  if(receipt!=null) {
		  /*
		   * Create a list of the lines
		   */
		  List<ReceiptLine> shopperReceipt = new ArrayList<ReceiptLine>();
		  // Sections are joined in the order header, content, footer, and null sections are
		  // skipped. A null receipt gives 0.
		  if(receipt.getHeader()!=null) shopperReceipt.addAll(receipt.getHeader());
		  if(receipt.getContent()!=null) shopperReceipt.addAll(receipt.getContent());
		  if(receipt.getFooter()!=null) shopperReceipt.addAll(receipt.getFooter());
		  
		  /*
		   * Append all the values
		   */
		  StringBuffer receiptAsText = new StringBuffer();
		  for(ReceiptLine item : shopperReceipt){
			  String value = item.getValue();
			  // Values are joined without a separator, so moving text between adjacent lines
			  // leaves the checksum unchanged. A null value is appended as the text "null".
			  receiptAsText.append(value);
		  }
		  
		  /*
		   * CRC32 of the appended values
		   */
		  CRC32 crc32 = new CRC32();
		  // getBytes uses the platform default charset, so the same receipt text must be encoded
		  // the same way wherever the checksum is compared.
		  crc32.update(receiptAsText.toString().getBytes());
		  crcValue = crc32.getValue();
	  }
	  
	  return crcValue;
  }
}
