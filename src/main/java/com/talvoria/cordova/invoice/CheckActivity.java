/*
 * Shows a scanned invoice image above a form that is built in code and prefilled from recognition
 * output and QR text in the launch intent's extras. The form is validated, then sent to the server
 * as a hand-built JSON string, and the image is uploaded afterwards as an attachment. initView
 * creates each top-level row through the insert helpers, and each helper stores its EditText in
 * mainJson under an id key; the submit handler reads those views back by key, so a row must exist
 * before any code reads it. Lookup rows start SelectActivity, and onActivityResult writes the
 * chosen name into the field and the code into the underscore-prefixed code fields that submit
 * checks. Worker threads report through MyHandler messages keyed by "operation": save, then
 * "success" starts the upload, then the upload result ends the sequence. Root layout changes
 * signal the keyboard appearing or hiding; the image is then resized and panned to the last
 * focused field's coordinates.
 */
package com.talvoria.cordova.invoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.internal.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.talvoria.cordova.qrcode.NGFakeR;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CheckActivity extends Activity implements OnLayoutChangeListener
{
	/**
	 * Resolves layout, id and drawable resource ids from a type and name string pair, as in every
	 * getId call below; it is static but reassigned in each onCreate before anything uses it.
	 */
	private static NGFakeR fakeR;
	/**
	 * Holds the form rows in creation order; insertTable inserts each detail block just before the
	 * last child, so blocks land above the add-detail button when that button exists.
	 */
	private LinearLayout invoiceContent;
	/**
	 * Block holding the agency code and name rows; it is visible only while switchBtn is checked.
	 */
	private LinearLayout orgLayout;
	private ImageViewTouch invoicePic;
	/**
	 * Displayed image size, with the width taken from the screen and the height scaled to keep the
	 * bitmap's aspect ratio; both are computed once in initView.
	 */
	private int invoiceWidth = 0;
	private int invoiceHeight = 0;
	/**
	 * Pixel size of the decoded invoice bitmap, used only to derive invoiceHeight.
	 */
	private int bitmapWidth;
	private int bitmapHeight;
	/**
	 * Highest detail index handed out so far, starting from 1; it only grows, so deleting a block
	 * leaves a gap that the submit loop skips with has().
	 */
	private int detailsNo = 0;
	/**
	 * Used as a map from row id to its EditText view rather than as data to serialise; values are
	 * read back with casts such as (EditText)mainJson.get(id).
	 */
	private JSONObject mainJson = new JSONObject();
	/**
	 * Maps a detail index, as a string, to a JSONObject whose eight keys hold that block's
	 * EditText views.
	 */
	private JSONObject detailsJson = new JSONObject();
	/**
	 * Position of the last focused field on the displayed image, scaled from a 960 by 600 grid;
	 * onLayoutChange and the focus handlers pan the image towards it.
	 */
	private float currentX;
	private float currentY;
	/**
	 * True while the soft keyboard is judged to be open, as set by onLayoutChange; focus handlers
	 * pan immediately only when this is true.
	 */
	private boolean hasKeyboard = false;
	/**
	 * Index chosen in the invoice type dialog; submit sends "001" for 0 and "002" otherwise.
	 */
	private int currentInvoice = 0;
	/**
	 * 0 for an input invoice and 1 for an output invoice; it selects the flag parameters,
	 * bill_type, the account month behaviour and whether the bill number row is shown.
	 */
	private int currentChoice = 0;
	/**
	 * Shown by saveInvoice and left open through the save and upload steps; MyHandler dismisses it
	 * on the final outcome.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Image file path from the "path" extra; initView decodes it for display and uploadAttach
	 * streams it as the attachment.
	 */
	private String picPath;
	/**
	 * Base address that every server request and lookup URL is built on.
	 */
	private String productURL;
	/**
	 * Created in onCreate on the main thread, so messages posted by worker threads run
	 * handleMessage on the UI thread.
	 */
	private MyHandler myHandler;
	/**
	 * Launch extras, kept because the choice dialog, the result dialog and initView read "time"
	 * and operator values from it later.
	 */
	private Bundle bundle;
	/**
	 * Codes picked through dialogs or SelectActivity, where an empty string means nothing is
	 * chosen; submit refuses empty income type, structure, operator and contract codes, while
	 * project and account month may stay empty.
	 */
	private String _IncomeTypeCode = "";
	private String _InvoiceManCode = "";
	private String _InvoProjCode = "";
	private String _InvoicePactCode = "";
	private String _StructureCode = "";
	private String _AccountMonthCode = "";
	/**
	 * Tax rate as a fraction, so an entered 13 is stored as 0.13; -1 means unset, and submit
	 * refuses any negative value.
	 */
	private float _TaxRateTotalNum = -1;
	/**
	 * Agency toggle; submit reads its state to decide whether the agency fields are required and
	 * to set actflag.
	 */
	private Switch switchBtn;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {    
        super.onCreate(savedInstanceState);
        // fakeR must exist before setContentView, because the layout id comes from it.
        fakeR=new NGFakeR(this);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(fakeR.getId("layout", "invoice_check_main"));
        myHandler = new MyHandler();
        initView();
    }
	
	/**
	 * Builds the whole form and wires the submit button; the code maps are reset first so that
	 * every row registered below starts from an empty state.
	 */
	private void initView()
	{
		detailsNo = 0;
		mainJson = new JSONObject();
		detailsJson = new JSONObject();
		invoicePic = (ImageViewTouch) findViewById(fakeR.getId("id", "invoicePic"));
		Button submitBtn = (Button) findViewById(fakeR.getId("id", "submitBtn"));
		// The submit handler checks fields in a fixed order and stops at the first failure with a
		// toast; it then builds the request body and hands it to saveInvoice.
		submitBtn.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Any exception in here, such as a missing mainJson key, a JSONException or a date
				// parse failure, ends in the generic "save failed" toast from the catch below.
				try
				{
					// The body is assembled by string concatenation: text values go through
					// JSONObject.quote for escaping, while numeric values are inserted inside
					// literal quotes.
					String invoiceJson = "{\"main\":{";
					String _InvoiceType = ((EditText)mainJson.get("_InvoiceType")).getText().toString();
					String _ChoiceType = ((EditText)mainJson.get("_ChoiceType")).getText().toString();
					String _IncomeType = ((EditText)mainJson.get("_IncomeType")).getText().toString();
					String _InvoiceMan = ((EditText)mainJson.get("_InvoiceMan")).getText().toString();
					String _InvoicePact = ((EditText)mainJson.get("_InvoicePact")).getText().toString();
					String _InvoiceCode = ((EditText)mainJson.get("_InvoiceCode")).getText().toString();
					String _InvoiceNo = ((EditText)mainJson.get("_InvoiceNo")).getText().toString();
					String _InvoiceDate = ((EditText)mainJson.get("_InvoiceDate")).getText().toString();
					String _Sum = ((EditText)mainJson.get("_Sum")).getText().toString();
					String _TaxSum = ((EditText)mainJson.get("_TaxSum")).getText().toString();
					String _TotalSum = ((EditText)mainJson.get("_TotalSum")).getText().toString();
					String _RCode = ((EditText)mainJson.get("_RCode")).getText().toString();
					String _RName = ((EditText)mainJson.get("_RName")).getText().toString();
					String _SellNumber = ((EditText)mainJson.get("_SellNumber")).getText().toString();
					String _SellName = ((EditText)mainJson.get("_SellName")).getText().toString();
					String _CipherText1 = "";
					String _CipherText2 = "";
					String _CipherText3 = "";
					String _CipherText4 = "";
					// Cipher rows exist only when the recognition output had a first cipher field;
					// when they exist, all four must be non-empty.
					if (mainJson.has("_CipherText1"))
					{
						_CipherText1 = ((EditText)mainJson.get("_CipherText1")).getText().toString();
						_CipherText2 = ((EditText)mainJson.get("_CipherText2")).getText().toString();
						_CipherText3 = ((EditText)mainJson.get("_CipherText3")).getText().toString();
						_CipherText4 = ((EditText)mainJson.get("_CipherText4")).getText().toString();
						if (_CipherText1.isEmpty() || _CipherText2.isEmpty() || _CipherText3.isEmpty() || _CipherText4.isEmpty())
						{
							Toast.makeText(CheckActivity.this, "密文区不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					String _ActcompId = ((EditText)mainJson.get("_ActcompId")).getText().toString();
					String _ActcompName = ((EditText)mainJson.get("_ActcompName")).getText().toString();
					// 判断类型必须选择
					if (_IncomeTypeCode.equals(""))
					{
						// The message names the input or the output type according to the current
						// mode, matching the label of the income type row.
						Toast.makeText(CheckActivity.this, "请选择"+((currentChoice == 0)?"进项类型":"销项类型"), Toast.LENGTH_SHORT).show();
						return;
					}
					if (_StructureCode.equals(""))
					{
						Toast.makeText(CheckActivity.this, "请选择结构类型", Toast.LENGTH_SHORT).show();
						return;
					}
					if (_InvoiceManCode.equals(""))
					{
						Toast.makeText(CheckActivity.this, "请选择经办人", Toast.LENGTH_SHORT).show();
						return;
					}
					if (_InvoicePactCode.equals(""))
					{
						Toast.makeText(CheckActivity.this, "请选择合同", Toast.LENGTH_SHORT).show();
						return;
					}
					// -1 is the unset marker, so this rejects a rate that was never parsed or was
					// cleared after a bad entry.
					if (_TaxRateTotalNum < 0)
					{
						Toast.makeText(CheckActivity.this, "税率不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					// 校验项目
					float _SumNum;
					float _TaxSumNum;
					float _TotalSumNum;
					// 校验数字
					try
					{
						// Float.parseFloat ignores surrounding whitespace, which is why the
						// decimal check below trims before building each BigDecimal; text that
						// parses as a float but not as a BigDecimal, such as "NaN", reaches the
						// outer catch instead.
						_SumNum = Float.parseFloat(_Sum);
					}
					catch (NumberFormatException e)
					{
						Toast.makeText(CheckActivity.this, "金额合计格式有问题", Toast.LENGTH_SHORT).show();
						return;
					}
					try
					{
						_TaxSumNum = Float.parseFloat(_TaxSum);
					}
					catch (NumberFormatException e)
					{
						Toast.makeText(CheckActivity.this, "税额合计格式有问题", Toast.LENGTH_SHORT).show();
						return;
					}
					try
					{
						_TotalSumNum = Float.parseFloat(_TotalSum);
					}
					catch (NumberFormatException e)
					{
						Toast.makeText(CheckActivity.this, "价税合计格式有问题", Toast.LENGTH_SHORT).show();
						return;
					}
					// 校验加法：按输入的十进制数相加，不受浮点误差影响
					if (new BigDecimal(_Sum.trim()).add(new BigDecimal(_TaxSum.trim())).compareTo(new BigDecimal(_TotalSum.trim())) != 0)
					{
						// Reached when the exact decimal sum differs from the total; compareTo
						// ignores scale, so 100.10 plus 13.01 against "113.110" still passes.
						Toast.makeText(CheckActivity.this, "金额加税额不等于价税合计，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					// The invoice code must be exactly 10 digits.
					Pattern codePattern = Pattern.compile("^(\\d{10})$");
					Matcher codeMatcher = codePattern.matcher(_InvoiceCode);
					if (!codeMatcher.matches())
					{
						Toast.makeText(CheckActivity.this, "发票代码格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					// The invoice number must be exactly 8 digits.
					Pattern noPattern = Pattern.compile("^(\\d{8})$");
					Matcher noMatcher = noPattern.matcher(_InvoiceNo);
					if (!noMatcher.matches())
					{
						Toast.makeText(CheckActivity.this, "发票号码格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					// Tax numbers must be exactly 18 word characters, meaning ASCII letters,
					// digits or underscore.
					Pattern rPattern = Pattern.compile("^(\\w{18})$");
					Matcher rMatcher = rPattern.matcher(_RCode);
					if (!rMatcher.matches())
					{
						Toast.makeText(CheckActivity.this, "购方税号格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					Pattern sellPattern = Pattern.compile("^(\\w{18})$");
					Matcher sellMatcher = sellPattern.matcher(_SellNumber);
					if (!sellMatcher.matches())
					{
						Toast.makeText(CheckActivity.this, "销方税号格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					// Accepts years 1900 to 2099 as 年, 月 and 日 text, with optional leading zeros;
					// day 31 is allowed only in months 1, 3, 5, 7, 8, 10 and 12, February allows
					// up to 28, and 29 February is allowed only for years ending in a multiple of
					// four plus 2000. For example, "2016年02月29日" matches and "2017年2月29日" does
					// not.
					Pattern p = Pattern.compile("^((((19|20)\\d{2})年(0?(1|[3-9])|1[012])月(0?[1-9]|[12]\\d|30)日)|(((19|20)\\d{2})年(0?[13578]|1[02])月31日)|(((19|20)\\d{2})年0?2月(0?[1-9]|1\\d|2[0-8])日)|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))年0?2月29日))$");
					final Matcher m = p.matcher(_InvoiceDate);
					if (!m.matches())
					{
						Toast.makeText(CheckActivity.this, "开票日期格式有问题，请校验后再提交", Toast.LENGTH_SHORT).show();
						return;
					}
					// Agency code and name are required only while the toggle is on; otherwise
					// their text is still sent but may be empty.
					if (switchBtn.isChecked())
					{
						if (_ActcompId.isEmpty())
						{
							Toast.makeText(CheckActivity.this, "机构代码不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
						if (_ActcompName.isEmpty())
						{
							Toast.makeText(CheckActivity.this, "机构名称不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// Amounts are sent as Float.toString of the parsed value, so "100" is sent as
					// "100.0" and values of ten million or more use exponent form, such as
					// "1.0E7".
					invoiceJson += "\"totalamount\":"+"\""+_SumNum+"\"";
					invoiceJson += ",\"totalat\":"+"\""+_TotalSumNum+"\"";
					invoiceJson += ",\"invoicecode\":"+JSONObject.quote(_InvoiceCode);
					// The date has already matched the pattern, with or without leading zeros:
					// "2017年03月15日" and "2017年3月15日" both yield "2017-03-15".
					invoiceJson += ",\"billdate\":"+JSONObject.quote(new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy年M月d日").parse(_InvoiceDate)));
					invoiceJson += ",\"invoiceno\":"+JSONObject.quote(_InvoiceNo);
					invoiceJson += ",\"transactor\":"+JSONObject.quote(_InvoiceManCode);
					invoiceJson += ",\"invoproj\":"+JSONObject.quote(_InvoProjCode);
					// The bill number is read even while its row is hidden; it holds text only
					// after a project has been picked in output mode.
					invoiceJson += ",\"billnum\":"+JSONObject.quote(((EditText)mainJson.get("_InvoBillnum")).getText().toString());
					invoiceJson += ",\"buyer\":"+JSONObject.quote(_RName);
					invoiceJson += ",\"btaxpayerno\":"+JSONObject.quote(_RCode);
					invoiceJson += ",\"totaltax\":"+"\""+_TaxSumNum+"\"";
					// bill_type is 1 for an input invoice (currentChoice 0) and 0 for an output
					// invoice.
					invoiceJson += ",\"bill_type\":"+"\""+((currentChoice == 0)?1:0)+"\"";
					invoiceJson += ",\"inputtype\":"+JSONObject.quote(_IncomeTypeCode);
					invoiceJson += ",\"invo_type\":"+"\""+((currentInvoice == 0)?"001":"002")+"\"";
					invoiceJson += ",\"actcomp\":"+JSONObject.quote(_ActcompName);
					invoiceJson += ",\"actcompcode\":"+JSONObject.quote(_ActcompId);
					invoiceJson += ",\"actflag\":"+"\""+((switchBtn.isChecked())?"1":"0")+"\"";
					invoiceJson += ",\"contractno\":"+JSONObject.quote(_InvoicePactCode);
					invoiceJson += ",\"saler\":"+JSONObject.quote(_SellName);
					invoiceJson += ",\"staxpayerno\":"+JSONObject.quote(_SellNumber);
					invoiceJson += ",\"invoicemon\":"+JSONObject.quote(_AccountMonthCode);
					// The same structure code is sent under two keys.
					invoiceJson += ",\"taxitems\":"+JSONObject.quote(_StructureCode);
					invoiceJson += ",\"inputtypestructure\":"+JSONObject.quote(_StructureCode);
					// Sent as the fraction, so an entered 13 percent goes out as "0.13".
					invoiceJson += ",\"taxrate\":"+"\""+_TaxRateTotalNum+"\"";
					// Each cipher field is Base64-decoded, and the bytes are turned back into a
					// String with the platform default charset before quoting.
					invoiceJson += ",\"ciphertext1\":"+JSONObject.quote(new String(Base64.decode(_CipherText1.getBytes())));
					invoiceJson += ",\"ciphertext2\":"+JSONObject.quote(new String(Base64.decode(_CipherText2.getBytes())));
					invoiceJson += ",\"ciphertext3\":"+JSONObject.quote(new String(Base64.decode(_CipherText3.getBytes())));
					invoiceJson += ",\"ciphertext4\":"+JSONObject.quote(new String(Base64.decode(_CipherText4.getBytes())));
					invoiceJson += "}";
					// The detail array is built separately and appended after the main object is
					// closed.
					String tmpJson = ",\"detail\":[";
					
					// Indices run from 1 to detailsNo, and has() skips those whose block was
					// deleted.
					for (int i = 1; i <= detailsNo; i++)
					{
						if (detailsJson.has(i+""))
						{
							// Only the first element lacks a leading comma, which is detected by
							// the string still ending in "[".
							tmpJson += tmpJson.endsWith("[") ? "{" : ",{";
							String _Name = ((EditText)detailsJson.getJSONObject(i+"").get("_Name")).getText().toString();
							String _Size = ((EditText)detailsJson.getJSONObject(i+"").get("_Size")).getText().toString();
							String _Unit = ((EditText)detailsJson.getJSONObject(i+"").get("_Unit")).getText().toString();
							String _Qty = ((EditText)detailsJson.getJSONObject(i+"").get("_Qty")).getText().toString();
							String _Price = ((EditText)detailsJson.getJSONObject(i+"").get("_Price")).getText().toString();
							String _Money = ((EditText)detailsJson.getJSONObject(i+"").get("_Money")).getText().toString();
							String _TaxRate = ((EditText)detailsJson.getJSONObject(i+"").get("_TaxRate")).getText().toString();
							String _Tax = ((EditText)detailsJson.getJSONObject(i+"").get("_Tax")).getText().toString();
							tmpJson += "\"name\":"+JSONObject.quote(_Name);
							tmpJson += ",\"specmodels\":"+JSONObject.quote(_Size);
							tmpJson += ",\"unit\":"+JSONObject.quote(_Unit);
							tmpJson += ",\"quantity\":"+JSONObject.quote(_Qty);
							tmpJson += ",\"price\":"+JSONObject.quote(_Price);
							tmpJson += ",\"taxrate\":"+JSONObject.quote(_TaxRate);
							tmpJson += ",\"taxbill\":"+JSONObject.quote(_Tax);
							tmpJson += ",\"amount\":"+JSONObject.quote(_Money);
							tmpJson += "}";
						}
					}
					tmpJson += "]";
					invoiceJson += tmpJson;
					invoiceJson += "}";
					// Reached only after every check above has passed.
					saveInvoice(invoiceJson);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(CheckActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Prefill values start empty and are filled from the recognition JSON first; QR fields and
		// explicit extras then override some of them.
		Intent intent = getIntent();
		String _InvoiceCodeText = "";
		String _InvoiceNoText = "";
		String _InvoiceDateText = "";
		String _RCodeText = "";
		String _RNameText = "";
		String _SellNumberText = "";
		String _SellNameText = "";
		String _SumText = "";
		String _TaxSumText = "";
		String _TotalSumText = "";
		String _TaxRateTotalText = "";
		String _ActcompFlagText = "";
		String _ActcompIdText = "";
		String _ActcompNameText = "";
		String _CipherText1Text = "";
		String _CipherText2Text = "";
		String _CipherText3Text = "";
		String _CipherText4Text = "";
		// Defaults to true, so if the recognition JSON fails to parse, the four cipher rows are
		// still created, with empty text.
		boolean hasCipher = true;
		JSONArray _Table = new JSONArray();
		Bitmap bitmap = null;
		if (intent != null)
		{
			bundle = intent.getExtras();
			productURL = bundle.getString("productURL");
			picPath = bundle.getString("path");
			_InvoiceManCode = bundle.getString("operatorCode");
			String result = bundle.getString("result");
			String qrString = bundle.getString("qrString");
			// The one-slot default makes the length check below fail unless a split produced at
			// least six fields.
			String[] qrStringArray = new String[1];
			if (qrString != null && qrString != "")
			{
				qrStringArray = qrString.split(",");
			}
			try
			{
				// "result" is a JSON string whose invoice member is itself a JSON string; each
				// field inside is again a JSON object string carrying its value under "#text".
				JSONObject json = new JSONObject(result);
				String show = json.getString("_增值税发票");
				JSONObject showJson = new JSONObject(show);
				// A missing field falls back to "{}", so has("#text") is false and that text stays
				// empty.
				JSONObject _InvoiceCode = new JSONObject((showJson.has("_InvoiceCode")?showJson.getString("_InvoiceCode"):"{}"));
				JSONObject _InvoiceNo = new JSONObject((showJson.has("_InvoiceNo")?showJson.getString("_InvoiceNo"):"{}"));
				JSONObject _InvoiceDate = new JSONObject((showJson.has("_InvoiceDate")?showJson.getString("_InvoiceDate"):"{}"));
				JSONObject _RCode = new JSONObject((showJson.has("_RCode")?showJson.getString("_RCode"):"{}"));
				JSONObject _RName = new JSONObject((showJson.has("_RName")?showJson.getString("_RName"):"{}"));
				JSONObject _SellNumber = new JSONObject((showJson.has("_SellNumber")?showJson.getString("_SellNumber"):"{}"));
				JSONObject _SellName = new JSONObject((showJson.has("_SellName")?showJson.getString("_SellName"):"{}"));
				JSONObject _Sum = new JSONObject((showJson.has("_Sum")?showJson.getString("_Sum"):"{}"));
				JSONObject _TaxSum = new JSONObject((showJson.has("_TaxSum")?showJson.getString("_TaxSum"):"{}"));
				JSONObject _TotalSum = new JSONObject((showJson.has("_TotalSum")?showJson.getString("_TotalSum"):"{}"));
				JSONObject _TaxRateTotal = new JSONObject((showJson.has("_TaxRateTotal")?showJson.getString("_TaxRateTotal"):"{}"));
				JSONObject _ActcompFlag = new JSONObject((showJson.has("_ActcompFlag")?showJson.getString("_ActcompFlag"):"{}"));
				JSONObject _ActcompId = new JSONObject((showJson.has("_ActcompId")?showJson.getString("_ActcompId"):"{}"));
				JSONObject _ActcompName = new JSONObject((showJson.has("_ActcompName")?showJson.getString("_ActcompName"):"{}"));
				JSONObject _CipherText1 = new JSONObject((showJson.has("_CipherText1")?showJson.getString("_CipherText1"):"{}"));
				JSONObject _CipherText2 = new JSONObject((showJson.has("_CipherText2")?showJson.getString("_CipherText2"):"{}"));
				JSONObject _CipherText3 = new JSONObject((showJson.has("_CipherText3")?showJson.getString("_CipherText3"):"{}"));
				JSONObject _CipherText4 = new JSONObject((showJson.has("_CipherText4")?showJson.getString("_CipherText4"):"{}"));
				// Detail rows arrive as a JSON array string whose objects use the same "#text"
				// layout, read by insertTable.
				_Table = new JSONArray((showJson.has("_Table")?showJson.getString("_Table"):"[]"));
				if (_InvoiceCode.has("#text"))
				{
					_InvoiceCodeText = _InvoiceCode.getString("#text");
				}
				else
				{
					_InvoiceCodeText = "";
				}
				if (_InvoiceNo.has("#text"))
				{
					_InvoiceNoText = _InvoiceNo.getString("#text");
				}
				else
				{
					_InvoiceNoText = "";
				}
				if (_InvoiceDate.has("#text"))
				{
					_InvoiceDateText = _InvoiceDate.getString("#text");
				}
				else
				{
					_InvoiceDateText = "";
				}
				if (_RCode.has("#text"))
				{
					_RCodeText = _RCode.getString("#text");
				}
				else
				{
					_RCodeText = "";
				}
				if (_RName.has("#text"))
				{
					_RNameText = _RName.getString("#text");
				}
				else
				{
					_RNameText = "";
				}
				if (_SellNumber.has("#text"))
				{
					_SellNumberText = _SellNumber.getString("#text");
				}
				else
				{
					_SellNumberText = "";
				}
				if (_SellName.has("#text"))
				{
					_SellNameText = _SellName.getString("#text");
				}
				else
				{
					_SellNameText = "";
				}
				if (_Sum.has("#text"))
				{
					_SumText = _Sum.getString("#text");
				}
				else
				{
					_SumText = "";
				}
				if (_TaxSum.has("#text"))
				{
					_TaxSumText = _TaxSum.getString("#text");
				}
				else
				{
					_TaxSumText = "";
				}
				if (_TotalSum.has("#text"))
				{
					_TotalSumText = _TotalSum.getString("#text");
				}
				else
				{
					_TotalSumText = "";
				}
				if (_TaxRateTotal.has("#text"))
				{
					_TaxRateTotalText = _TaxRateTotal.getString("#text");
				}
				else
				{
					_TaxRateTotalText = "";
				}
				if (_ActcompFlag.has("#text"))
				{
					_ActcompFlagText = _ActcompFlag.getString("#text");
				}
				else
				{
					_ActcompFlagText = "";
				}
				if (_ActcompId.has("#text"))
				{
					_ActcompIdText = _ActcompId.getString("#text");
				}
				else
				{
					_ActcompIdText = "";
				}
				if (_ActcompName.has("#text"))
				{
					_ActcompNameText = _ActcompName.getString("#text");
				}
				else
				{
					_ActcompNameText = "";
				}
				// Whether cipher rows are shown depends on the first cipher field alone.
				hasCipher = _CipherText1.has("#text");
				if (_CipherText1.has("#text"))
				{
					_CipherText1Text = _CipherText1.getString("#text");
				}
				else
				{
					_CipherText1Text = "";
				}
				if (_CipherText2.has("#text"))
				{
					_CipherText2Text = _CipherText2.getString("#text");
				}
				else
				{
					_CipherText2Text = "";
				}
				if (_CipherText3.has("#text"))
				{
					_CipherText3Text = _CipherText3.getString("#text");
				}
				else
				{
					_CipherText3Text = "";
				}
				if (_CipherText4.has("#text"))
				{
					_CipherText4Text = _CipherText4.getString("#text");
				}
				else
				{
					_CipherText4Text = "";
				}
				try
				{
					// Strips a percent sign and scales, so "13%" becomes 0.13; an empty or
					// non-numeric rate clears the displayed text and leaves _TaxRateTotalNum at
					// -1.
					_TaxRateTotalNum = Float.valueOf(_TaxRateTotalText.replace("%", ""))/100;
				}
				catch (NumberFormatException e)
				{
					_TaxRateTotalText = "";
				}
			}
			catch (Exception e)
			{
				// A parse failure keeps whatever texts were assigned before it and leaves the rest
				// empty.
				e.printStackTrace();
			}
			// With six or more comma-separated QR fields, fields 2 to 5 replace code, number,
			// amount and date; the date field is read as yyyyMMdd, so "20170315" becomes
			// "2017年03月15日".
			if (qrStringArray.length > 5)
			{
				_InvoiceCodeText = qrStringArray[2];
				_InvoiceNoText = qrStringArray[3];
				_SumText = qrStringArray[4];
				_InvoiceDateText = qrStringArray[5].substring(0, 4)+"年"+qrStringArray[5].substring(4, 6)+"月"+qrStringArray[5].substring(6, 8)+"日";
			}
			// Explicit extras take precedence over both the recognition output and the QR text for
			// these six fields.
			if (bundle.getString("taxes") != null)
			{
				_TaxSumText = bundle.getString("taxes");
			}
			if (bundle.getString("havemoney") != null)
			{
				_TotalSumText = bundle.getString("havemoney");
			}
			if (bundle.getString("own_comptax") != null)
			{
				_RCodeText = bundle.getString("own_comptax");
			}
			if (bundle.getString("own_compname") != null)
			{
				_RNameText = bundle.getString("own_compname");
			}
			if (bundle.getString("sell_comptax") != null)
			{
				_SellNumberText = bundle.getString("sell_comptax");
			}
			if (bundle.getString("sell_compname") != null)
			{
				_SellNameText = bundle.getString("sell_compname");
			}
			// The decoded bitmap is both shown and measured below.
			bitmap = BitmapFactory.decodeFile(picPath);
			invoicePic.setImageBitmap(bitmap);
		}
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		int windowWidth = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		invoiceWidth = windowWidth;
		// Integer arithmetic: a 1920 by 1200 bitmap on a 1080-pixel-wide screen gives
		// 1200*1080/1920 = 675.
		invoiceHeight = bitmapHeight*windowWidth/bitmapWidth;
		invoiceContent = (LinearLayout) findViewById(fakeR.getId("id", "invoiceContent"));
		LinearLayout root_layout = (LinearLayout) findViewById(fakeR.getId("id", "root_layout"));
		// Layout changes of the root view are how the keyboard's appearance is detected; see
		// onLayoutChange.
		root_layout.addOnLayoutChangeListener(this);
		// The default texts match the initial currentInvoice and currentChoice values of 0.
		insertTypeText("发票类型", "增值税专用发票", "_InvoiceType", new String[]{"增值税专用发票", "增值税普通发票"});
		insertTypeText("进项销项", "进项发票", "_ChoiceType", new String[]{"进项发票", "销项发票"});
		// Without a "time" extra, the account month is looked up from the server; with it, the row
		// offers firstTime, time and lastTime, and time starts as the chosen code.
		if (bundle.getString("time") == null) {
			insertTypeText("会计期", "", "_AccountMonth", productURL+"/rest/api/attachment/baseinfo/Get?action=accountmonth&pagesize=15", "time", "time");
		} else {
			insertTypeText("会计期", bundle.getString("time"), "_AccountMonth", new String[]{bundle.getString("firstTime"), bundle.getString("time"), bundle.getString("lastTime")});
			_AccountMonthCode = bundle.getString("time");
		}
		// Lookup rows pass the list URL, the JSON key to display and the JSON key whose value
		// becomes the code.
		insertTypeText("结构类型", "", "_Structure", productURL+"/rest/api/attachment/baseinfo/Get?action=inputtypestructure&pagesize=15", "name", "code");
		insertTypeText("进项类型", "", "_IncomeType", productURL+"/rest/api/attachment/baseinfo/Get?action=intypeorouttype&pagesize=15", "type_name", "invo_type");
		insertTypeText("经办人", bundle.getString("operatorName"), "_InvoiceMan", productURL+"/rest/api/attachment/baseinfo/Get?action=operator&pagesize=15", "cname", "cno");
		insertTypeText("项目", "", "_InvoProj", productURL+"/rest/api/attachment/baseinfo/Get?action=project&pagesize=15", "project_name", "pc");
		// The bill number row is created hidden and disabled, and it is filled only when a project
		// is picked in output mode.
		insertEditText("外经证:", "", 86, 0, "_InvoBillnum", 0,20);
		insertTypeText("合同", "", "_InvoicePact", productURL+"/rest/api/attachment/baseinfo/Get?action=contract&pagesize=15", "title", "bill_no");
		// The two numbers after the text are the field's position on the 960 by 600 grid that the
		// focus handler scales to the displayed image; the last two are the row's top and bottom
		// margins.
		insertEditText("发票代码", _InvoiceCodeText, 86, 0, "_InvoiceCode", 0,20);
		insertEditText("发票号码", _InvoiceNoText, 880, 0, "_InvoiceNo", 0,20);
		insertEditText("开票日期", _InvoiceDateText, 910, 70, "_InvoiceDate", 0,20);
		insertEditText("金额合计", _SumText, 870, 420, "_Sum", 0,20);
		insertEditText("税额合计", _TaxSumText, 900, 420, "_TaxSum", 0,20);
		insertEditText("价税合计", _TotalSumText, 900, 450, "_TotalSum", 0,20);
		// The rate is shown as a bare number, without its percent sign.
		insertEditText("税率(%)", _TaxRateTotalText.replace("%", ""), 900, 450, "_TaxRateTotal", 0,20);
		insertEditText("购方税号", _RCodeText, 98, 120, "_RCode", 0,20);
		insertEditText("购方名称", _RNameText, 92, 100, "_RName", 0,20);
		insertEditText("销方税号", _SellNumberText, 98, 520, "_SellNumber", 0,20);
		insertEditText("销方名称", _SellNameText, 92, 500, "_SellName", 0,20);
		// The toggle starts on only when the recognition flag text is exactly "1".
		insertToggleButton("代开发票", _ActcompFlagText.equals("1"), _ActcompIdText, _ActcompNameText);
		// The four cipher rows are spaced as one group: a top margin before the first, 1-pixel
		// gaps between them and a bottom margin after the last.
		if (hasCipher)
		{
			insertEditText("密文区", _CipherText1Text, 860, 150, "_CipherText1", 20,0);
			insertEditText("", _CipherText2Text, 860, 150, "_CipherText2", 1,0);
			insertEditText("", _CipherText3Text, 860, 150, "_CipherText3", 1,0);
			insertEditText("", _CipherText4Text, 860, 150, "_CipherText4", 1,20);
		}
		LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addButtonParams.setMargins(0, 20, 0, 20);
		// The add-detail button exists only when recognition returned at least one detail row.
		if (_Table.length() > 0)
		{
			Button addBtn = new Button(this);
			addBtn.setText("增加明细");
			addBtn.setTextColor(Color.rgb(0, 0, 0));
			addBtn.setBackgroundColor(Color.WHITE);
			addBtn.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					try
					{
						// A new block gets empty field objects, so every text starts blank, and
						// ++detailsNo makes its index both the insertTable argument and the
						// detailsJson key.
						insertTable(new JSONObject("{\"_Name\":{},\"_Size\":{},\"_Unit\":{},\"_Qty\":{},\"_Price\":{},\"_Money\":{},\"_TaxRate\":{},\"_Tax\":{}}"), ++detailsNo);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			invoiceContent.addView(addBtn, addButtonParams);
		}
		// 填写明细
		try
		{
			// detailsNo was reset to 0 at the start of initView, so after each increment it equals
			// i+1, the index passed in.
			for (int i = 0; i < _Table.length(); i++)
			{
				JSONObject tempJSON = _Table.getJSONObject(i);
				detailsNo++;
				insertTable(tempJSON, i+1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the invoice JSON on a worker thread and reports back to myHandler with "success" and
	 * the server id, or with "finish" for any failure or any status other than success.
	 */
	private void saveInvoice(final String invoiceString)
	{
		// Modal and not cancelable, so the form cannot be submitted again while the request runs.
		progressDialog = ProgressDialog.show(CheckActivity.this, null, "正在提交", true, false);
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("action", "getfapiao"));
				nameValuePairs.add(new BasicNameValuePair("json", invoiceString));
				HttpEntity requestHttpEntity;
				try
				{
					// The form body is encoded in gb2312, and the response below is decoded with
					// the same charset.
					requestHttpEntity = new UrlEncodedFormEntity(nameValuePairs,"gb2312");
					HttpPost httpPost = new HttpPost(productURL+"/rest/api/gfi/invoice/Get");
					httpPost.getParams().setParameter("http.useragent", System.getProperty("http.agent")); // 获取系统的useragent
					httpPost.setEntity(requestHttpEntity);
					// The cookie is looked up by the address the form is posted to. CookieManager
					// matches on host and path.
					String _cookie = CookieManager.getInstance().getCookie(productURL+"/rest/api/gfi/invoice/Get");
					httpPost.setHeader("Cookie", _cookie);
					HttpClient httpClient = new DefaultHttpClient();
					InputStream inputStream = null;
					try
					{
						HttpResponse httpResponse = httpClient.execute(httpPost);
						HttpEntity httpEntity = httpResponse.getEntity();
						inputStream = httpEntity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"gb2312"));
						String result = "";
						// Concatenates the response lines with their line breaks dropped before
						// parsing them as one JSON object.
						for (String tmpString = null; (tmpString = reader.readLine()) != null;result += tmpString);
						JSONObject resultJSON = new JSONObject(result);
						Message msg = myHandler.obtainMessage();
						Bundle b = new Bundle();
						// Only status "success" counts; the id read from the response is then
						// passed on to uploadAttach through the message.
						if (resultJSON.has("status"))
						{
							String success = resultJSON.getString("status");
							if (success.equals("success")) {
								String id = resultJSON.getString("id");
								b.putString("operation", "success");
								b.putString("id", id);
							} else {
								b.putString("operation", "finish");
							}
						} else {
							b.putString("operation", "finish");
						}
						msg.setData(b);
						myHandler.sendMessage(msg);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Message msg = myHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("operation", "finish");
						msg.setData(b);
						myHandler.sendMessage(msg);
					}
					finally
					{
						// Closing is attempted in every case, and any error while closing is only
						// printed.
						try
						{
							inputStream.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Exception e1)
				{
					// Reached when the request cannot be built or the whole run fails outside the
					// inner try; the UI still receives "finish" so the dialog is dismissed.
					e1.printStackTrace();
					Message msg = myHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("operation", "finish");
					msg.setData(b);
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Uploads the image file as multipart form data to the attachment address for the saved
	 * invoice id, then reports "uploadsuccess" or "uploadfail" to myHandler.
	 */
	private void uploadAttach(final String id)
	{
		new Thread(new Runnable(){

			@SuppressWarnings("resource")
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				// The boundary must match the one declared in the Content-Type header and be used
				// to open and close the single part.
				String boundary = "+++++";
				String end = "\r\n";
				try
				{
					String Hyphens = "--";
					String target = productURL+"/rest/api/gfi/invoice/Get?action=savefapiaoattach&id="+id;
					HttpURLConnection con = (HttpURLConnection) new URL(target).openConnection();
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8");
					// The body is written by hand below, so this header is the only place the
					// boundary is announced.
					con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
					String cookie = CookieManager.getInstance().getCookie(target);
					if (cookie != null)
					{
						con.setRequestProperty("Cookie", cookie);
					}
					DataOutputStream ds = new DataOutputStream(con.getOutputStream());
					ds.writeBytes(Hyphens+boundary+end);
					// The part's filename is the last path segment of picPath.
					ds.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""+picPath.substring(picPath.lastIndexOf("/") + 1)+"\""+end);
					ds.writeBytes("Content-Type: image/jpeg"+end);
					ds.writeBytes(end);
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					int length = -1;  
					// Copies the file in 1024-byte chunks; try-with-resources closes the file even
					// when a write fails.
					try (FileInputStream fStream = new FileInputStream(picPath))
					{
						while ((length = fStream.read(buffer)) != -1)
						{
							ds.write(buffer, 0, length);
						}
					}
					// The part ends with a line break, followed by the closing boundary, which
					// carries the extra trailing "--".
					ds.writeBytes(end);
					ds.writeBytes(Hyphens+boundary+Hyphens+end);
					ds.flush();
					// The response is read byte by byte, with each byte appended as one char.
					InputStream is = con.getInputStream();
					int ch;
					StringBuffer b = new StringBuffer();
					while(( ch = is.read()) != -1){
						b.append((char)ch);
					}
					is.close();
					ds.close();
					Message msg = myHandler.obtainMessage();
					Bundle bundle = new Bundle();
					// Only status "success" counts as uploaded; a missing status or a parse
					// failure leads to "uploadfail".
					JSONObject resultJSON = new JSONObject(b.toString());
					if (resultJSON.has("status"))
					{
						String success = resultJSON.getString("status");
						if (success.equals("success"))
						{
							bundle.putString("operation", "uploadsuccess");
						}
						else
						{
							bundle.putString("operation", "uploadfail");
						}
					}
					else
					{
						bundle.putString("operation", "uploadfail");
					}
					msg.setData(bundle);
					myHandler.sendMessage(msg);
				}
				catch (Exception e)
				{
					// Failures are not printed here; the only trace is the "uploadfail" message.
					Message msg = myHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("operation", "uploadfail");
					msg.setData(bundle);
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Adds one detail block, with eight labelled fields and a delete button, to the form; a
	 * missing key in json throws and is printed, and then nothing is added.
	 */
	public void insertTable(JSONObject json, final int i)
	{
		try
		{
			// Each key must hold an object; its text comes from "#text", or is empty when that is
			// absent.
			JSONObject _Name = json.getJSONObject("_Name");
			JSONObject _Size = json.getJSONObject("_Size");
			JSONObject _Unit = json.getJSONObject("_Unit");
			JSONObject _Qty = json.getJSONObject("_Qty");
			JSONObject _Price = json.getJSONObject("_Price");
			JSONObject _Money = json.getJSONObject("_Money");
			JSONObject _TaxRate = json.getJSONObject("_TaxRate");
			JSONObject _Tax = json.getJSONObject("_Tax");
			String _NameText;
			if (_Name.has("#text"))
			{
				_NameText = _Name.getString("#text");
			}
			else
			{
				_NameText = "";
			}
			String _SizeText;
			if (_Size.has("#text"))
			{
				_SizeText = _Size.getString("#text");
			}
			else
			{
				_SizeText = "";
			}
			String _UnitText;
			if (_Unit.has("#text"))
			{
				_UnitText = _Unit.getString("#text");
			}
			else
			{
				_UnitText = "";
			}
			String _QtyText;
			if (_Qty.has("#text"))
			{
				_QtyText = _Qty.getString("#text");
			}
			else
			{
				_QtyText = "";
			}
			String _PriceText;
			if (_Price.has("#text"))
			{
				_PriceText = _Price.getString("#text");
			}
			else
			{
				_PriceText = "";
			}
			String _MoneyText;
			if (_Money.has("#text"))
			{
				_MoneyText = _Money.getString("#text");
			}
			else
			{
				_MoneyText = "";
			}
			String _TaxRateText;
			if (_TaxRate.has("#text"))
			{
				_TaxRateText = _TaxRate.getString("#text");
			}
			else
			{
				_TaxRateText = "";
			}
			String _TaxText;
			if (_Tax.has("#text"))
			{
				_TaxText = _Tax.getString("#text");
			}
			else
			{
				_TaxText = "";
			}
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(0, 0, 0, 20);
			titleParams.gravity = Gravity.CENTER;
			weightParams.weight = 1;
			buttonParams.gravity = Gravity.CENTER;
			// Final because the delete listener removes this exact block.
			final LinearLayout outerLayout = new LinearLayout(this);
			outerLayout.setOrientation(LinearLayout.VERTICAL);
			outerLayout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
			TextView textView = new TextView(this);
			textView.setTextSize(18);
			textView.setTextColor(Color.rgb(153, 153, 153));
			textView.setText("明细");
			outerLayout.addView(textView, titleParams);
			try
			{
				// The entry is stored under the current detailsNo, which both callers make equal
				// to i before calling, so the delete button's key i finds it.
				JSONObject tempJson = new JSONObject();
				tempJson.put("_Name", insertDetailLine("名称", _NameText, 0, 260, outerLayout));
				tempJson.put("_Size", insertDetailLine("规格", _SizeText, 180, 260, outerLayout));
				tempJson.put("_Unit", insertDetailLine("单位", _UnitText, 320, 260, outerLayout));
				tempJson.put("_Qty", insertDetailLine("数量", _QtyText, 450, 260, outerLayout));
				tempJson.put("_Price", insertDetailLine("单价", _PriceText, 600, 260, outerLayout));
				tempJson.put("_Money", insertDetailLine("金额", _MoneyText, 850, 260, outerLayout));
				tempJson.put("_TaxRate", insertDetailLine("税率", _TaxRateText, 890, 260, outerLayout));
				tempJson.put("_Tax", insertDetailLine("税额", _TaxText, 900, 260, outerLayout));
				detailsJson.put(""+detailsNo, tempJson);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			final Button deleteBtn = new Button(this);
			deleteBtn.setText("删除");
			deleteBtn.setTextColor(Color.BLACK);
			deleteBtn.setBackgroundColor(Color.TRANSPARENT);
			deleteBtn.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Removes both the view and its map entry, while detailsNo stays unchanged;
					// the index is never reused.
					invoiceContent.removeView(outerLayout);
					detailsJson.remove(""+i);
				}
			});
			outerLayout.addView(deleteBtn, buttonParams);
			// Inserting at childCount minus 1 places the block just before the last child; with
			// the add button last, new blocks appear above it.
			invoiceContent.addView(outerLayout, invoiceContent.getChildCount() - 1, rowParams);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one labelled detail field inside outerLayout and returns its EditText for the caller
	 * to store; x and y give the field's place on the 960 by 600 grid for panning.
	 */
	public EditText insertDetailLine(final String description, final String content, final int x, final int y, LinearLayout outerLayout)
	{
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fieldParams.weight = 1;
		LinearLayout layout= new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		EditText editText= new EditText(this);
		editText.setTextSize(18);
		editText.setTextColor(Color.rgb(0, 0, 0));
		editText.setText(content);
		editText.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		editText.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Integer arithmetic before the float assignment: with x 850, y 260, an image
					// width of 1080 and a height of 675, this gives 956 and 292.
					currentX = x*invoiceWidth/960;
					currentY = y*invoiceHeight/600;
					// Pans only when the keyboard is already up; if it is not, onLayoutChange pans
					// once the keyboard appears, using the position stored here.
					if (hasKeyboard)
					{
						// The second call is posted so that it runs after the first has been
						// handled; its target with the numbers above is ((956+540)/2, 292/2), or
						// (748, 146).
						invoicePic.locationPic(1, 0, 0, false);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							
							@Override
							public void run()
							{
								invoicePic.locationPic(6, (currentX+invoiceWidth/2)/2, currentY/2, true);
							}
						}, 0);
					}
				}
			}
		});
		layout.addView(textView, labelParams);
		layout.addView(editText, fieldParams);
		outerLayout.addView(layout, rowParams);
		return editText;
	}
	
	/**
	 * Fixed-choice row: a read-only EditText opens a single-choice dialog over choices, and the
	 * pick updates the field text plus the mode or code field that matches id.
	 */
	public void insertTypeText(final String description, final String content, final String id, final String[] choices)
	{
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(90, 90);
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		rowParams.setMargins(0, 0, 0, 20);
		fieldParams.weight = 1;
		fieldParams.gravity = Gravity.CENTER;
		LinearLayout layout= new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		textView.setMinWidth(240);
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.GRAY);
		EditText editText= new EditText(this);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		// Not focusable, so a tap fires the click listener instead of opening the keyboard.
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setTextSize(18);
		editText.setTextColor(Color.rgb(0, 0, 0));
		editText.setText(content);
		editText.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		editText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final EditText tmpEdit = (EditText) v;
				// 弹出选择界面
				final AlertDialog.Builder choiceDialog = new AlertDialog.Builder(CheckActivity.this);
				choiceDialog.setTitle(description);
				// The dialog preselects the current invoice type, the current mode, or the account
				// month whose text equals _AccountMonthCode.
				int choice = 0;
				if (id.equals("_InvoiceType"))
				{
					choice = currentInvoice;
				}
				else if (id.equals("_ChoiceType"))
				{
					choice = currentChoice;
				}
				else if (id.equals("_AccountMonth"))
				{
					// Falls back to the middle entry, which initView fills with the "time" extra,
					// when no entry matches the current code.
					choice = 1;
					for (int i = 0; i < choices.length; i++)
					{
						if (choices[i].equals(_AccountMonthCode))
						{
							choice = i;
							break;
						}
					}
				}
				choiceDialog.setSingleChoiceItems(choices, choice, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (id.equals("_InvoiceType"))
						{
							currentInvoice = which;
						}
						else if (id.equals("_ChoiceType"))
						{
							// Changing mode clears the type, contract and project codes, with
							// their texts and the bill number, because those lookups depend on the
							// mode.
							if (currentChoice != which)
							{
								_IncomeTypeCode = "";
								_InvoicePactCode = "";
								_InvoProjCode = "";
								try
								{
									((EditText)mainJson.get("_InvoBillnum")).setText("");
									((EditText)mainJson.get("_InvoProj")).setText("");
									// currentChoice still holds the old mode here: leaving output
									// mode hides the bill number row, and entering output mode
									// shows it.
									if (currentChoice == 1)
									{
										((LinearLayout)((EditText)mainJson.get("_InvoBillnum")).getParent()).setVisibility(View.GONE);
									}
									else
									{
										((LinearLayout)((EditText)mainJson.get("_InvoBillnum")).getParent()).setVisibility(View.VISIBLE);
									}
									((EditText)mainJson.get("_IncomeType")).setText("");
									((EditText)mainJson.get("_InvoicePact")).setText("");
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								// Returning to input mode resets the account month to the "time"
								// extra; entering output mode derives it from the invoice date, or
								// clears it when the date does not match.
								if (currentChoice == 1)
								{
									try
									{
										((EditText)mainJson.get("_AccountMonth")).setText(bundle.getString("time"));
										_AccountMonthCode = bundle.getString("time");
									}
									catch (Exception e1)
									{
										e1.printStackTrace();
									}
								}
								else
								{
									try
									{
										String date = ((EditText)mainJson.get("_InvoiceDate")).getText().toString();
										Pattern p = Pattern.compile("^((((19|20)\\d{2})年(0?(1|[3-9])|1[012])月(0?[1-9]|[12]\\d|30)日)|(((19|20)\\d{2})年(0?[13578]|1[02])月31日)|(((19|20)\\d{2})年0?2月(0?[1-9]|1\\d|2[0-8])日)|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))年0?2月29日))$");
										final Matcher m = p.matcher(date);
										if (m.matches()) {
											// This takes the month between 年 and 月 of a matched
											// date and drops a leading zero. "2017年03月15日" gives "3".
											String month = date.substring(5, date.indexOf("月"));
											((EditText)mainJson.get("_AccountMonth")).setText(month.replaceFirst("^0", ""));
											_AccountMonthCode = month.replaceFirst("^0", "");
										} else {
											((EditText)mainJson.get("_AccountMonth")).setText("");
											_AccountMonthCode = "";
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							// Updated only after the steps above, since they test the previous
							// mode.
							currentChoice = which;
							try
							{
								((TextView)((LinearLayout)((EditText)mainJson.get("_IncomeType")).getParent()).getChildAt(0)).setText((currentChoice == 0)?"进项类型:":"销项类型:");
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else if (id.equals("_AccountMonth"))
						{
							// For the fixed month list, the chosen text is itself the code.
							_AccountMonthCode = choices[which];
						}
						// The tapped field shows the chosen text in every case, including the type
						// rows.
						tmpEdit.setText(choices[which]);
						dialog.dismiss();
					}
				});
				// In output mode the month follows the invoice date, so the dialog is replaced by
				// a toast.
				if (currentChoice == 1 && id.equals("_AccountMonth")) {
					Toast.makeText(CheckActivity.this, "会计期会根据开票日期自动同步", Toast.LENGTH_SHORT).show();
				}else{
					choiceDialog.show();
				}
			}
		});
		// Arrow icon with no listener of its own; taps are handled by the EditText.
		ImageButton rightBtn = new ImageButton(this);
		rightBtn.setImageResource(fakeR.getId("drawable", "right"));
		rightBtn.setBackgroundColor(Color.TRANSPARENT);
		rightBtn.setScaleType(ScaleType.CENTER_INSIDE);
		layout.addView(textView, labelParams);
		layout.addView(lineView, lineParams);
		layout.addView(editText, fieldParams);
		layout.addView(rightBtn, iconParams);
		try
		{
			// The registration that lets submit, onActivityResult and the mode switch find this
			// field by id.
			mainJson.put(id, editText);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		invoiceContent.addView(layout, rowParams);
	}
	
	/**
	 * Lookup row: a tap starts SelectActivity with a list URL and two JSON key names, and
	 * onActivityResult later fills the field and its code.
	 */
	public void insertTypeText(final String description, final String content, final String id, String url, final String showName, final String resultCode)
	{
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(90, 90);
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		rowParams.setMargins(0, 0, 0, 20);
		fieldParams.weight = 1;
		lineParams.setMargins(0, 10, 0, 10);
		LinearLayout layout= new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		textView.setMinWidth(240);
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.GRAY);
		EditText editText= new EditText(this);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setTextSize(18);
		editText.setTextColor(Color.rgb(0, 0, 0));
		editText.setText(content);
		editText.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		editText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Output mode blocks manual account month selection, as in the fixed-choice row.
				if (id.equals("_AccountMonth") && currentChoice == 1) {
					Toast.makeText(CheckActivity.this, "会计期会根据开票日期自动同步", Toast.LENGTH_SHORT).show();
				}else{
					// The structure list depends on the tax rate; when no rate is set yet, the
					// rate field is parsed here, so "13" gives 0.13, and a non-number stops with a
					// toast.
					if (id.equals("_Structure") && _TaxRateTotalNum == -1) {
						try
						{
							String tmpString = ((EditText)mainJson.get("_TaxRateTotal")).getText().toString();
							_TaxRateTotalNum = Float.valueOf(tmpString)/100;
						}
						catch (NumberFormatException e)
						{
							Toast.makeText(CheckActivity.this, "请先填写税率", Toast.LENGTH_SHORT).show();
							return;
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					String tmpUrl = url;
					// flag is 1 in input mode and 0 in output mode for the type, contract and
					// month lookups.
					if (id.equals("_IncomeType") || id.equals("_InvoicePact") || id.equals("_AccountMonth")) {
						tmpUrl += "&flag="+((currentChoice == 0)?1:0);
					} else {
						if (id.equals("_Structure")) {
							// The rate is sent as the fraction, for example "&taxrate=0.13".
							tmpUrl += "&taxrate="+ ((_TaxRateTotalNum != -1)?_TaxRateTotalNum:"0");
						}
					}
					// The URL is handed over ending in "&pagenum=" with no value.
					tmpUrl += "&pagenum=";
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("url", tmpUrl);
					bundle.putString("showName", showName);
					bundle.putString("resultCode", resultCode);
					// The income type row's title follows the mode; onActivityResult matches the
					// returned title against these same strings to decide which field to fill.
					bundle.putString("title", (description.equals("进项类型"))?((currentChoice == 0)?"进项类型":"销项类型"):description);
					intent.putExtras(bundle);
					intent.setClass(CheckActivity.this, SelectActivity.class);
					// Request code 1 is the only one that onActivityResult accepts.
					startActivityForResult(intent, 1);
				}
			}
		});
		ImageButton rightBtn = new ImageButton(this);
		rightBtn.setImageResource(fakeR.getId("drawable", "right"));
		rightBtn.setBackgroundColor(Color.TRANSPARENT);
		rightBtn.setScaleType(ScaleType.CENTER_INSIDE);
		layout.addView(textView, labelParams);
		layout.addView(lineView, lineParams);
		layout.addView(editText, fieldParams);
		layout.addView(rightBtn, iconParams);
		try
		{
			mainJson.put(id, editText);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		invoiceContent.addView(layout, rowParams);
	}
	
	/**
	 * Free-text row; x and y give the field's place on the 960 by 600 grid for panning, and top
	 * and bottom set the row margins.
	 */
	public void insertEditText(final String description, String content, final int x, final int y, final String id, int top, int bottom)
	{
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		// Only the row margins vary between calls, which lets the cipher rows form one spaced
		// group.
		rowParams.setMargins(0, top, 0, bottom);
		fieldParams.weight = 1;
		lineParams.setMargins(0, 10, 0, 10);
		LinearLayout layout= new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		textView.setMinWidth(240);
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.GRAY);
		EditText editText= new EditText(this);
		editText.setTextSize(18);
		editText.setTextColor(Color.rgb(0, 0, 0));
		editText.setText(content);
		editText.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		// The bill number field takes no input and gets no focus handling; only code fills it.
		if (id.equals("_InvoBillnum"))
		{
			editText.setFocusable(false);
			editText.setEnabled(false);
		}
		else
		{
			editText.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						// Same scaling and panning as in insertDetailLine.
						currentX = x*invoiceWidth/960;
						currentY = y*invoiceHeight/600;
						if (hasKeyboard)
						{
							invoicePic.locationPic(1, 0, 0, false);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable()
							{
								
								@Override
								public void run()
								{
									invoicePic.locationPic(6, (currentX+invoiceWidth/2)/2, currentY/2, true);
								}
							}, 0);
						}
					}
					else
					{
						// When the rate field loses focus, its text is parsed as a percentage; a
						// changed value clears the structure choice, because the structure list
						// was fetched for the old rate.
						if (id.equals("_TaxRateTotal"))
						{
							String tmpText = ((EditText)v).getText().toString();
							try
							{
								float tmpFloat = Float.valueOf(tmpText)/100;
								// Example: changing "13" to "9" moves the value from 0.13 to 0.09
								// and empties the structure field; re-entering the same rate keeps
								// the choice.
								if (_TaxRateTotalNum != tmpFloat)
								{
									_TaxRateTotalNum = tmpFloat;
									((EditText)mainJson.get("_Structure")).setText("");
									_StructureCode = "";
								}
							}
							catch (NumberFormatException e)
							{
								Toast.makeText(CheckActivity.this, "税率格式有问题", Toast.LENGTH_SHORT).show();
								// Invalid text resets the rate to unset and clears the field, so
								// submit will ask for it.
								_TaxRateTotalNum = -1;
								((EditText)v).setText("");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
		// Each edit of the date recomputes the account month in either mode, so it also replaces a
		// month chosen from the list.
		if (id.equals("_InvoiceDate")) {
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					try
					{
						// The _AccountMonth row is created before this row in initView, so the
						// lookup below finds it.
						String date = ((EditText)mainJson.get("_InvoiceDate")).getText().toString();
						Pattern p = Pattern.compile("^((((19|20)\\d{2})年(0?(1|[3-9])|1[012])月(0?[1-9]|[12]\\d|30)日)|(((19|20)\\d{2})年(0?[13578]|1[02])月31日)|(((19|20)\\d{2})年0?2月(0?[1-9]|1\\d|2[0-8])日)|((((19|20)([13579][26]|[2468][048]|0[48]))|(2000))年0?2月29日))$");
						final Matcher m = p.matcher(date);
						if (m.matches()) {
							// The year is four digits followed by 年, so the month starts at index
							// 5; "2017年03月15日" gives "03", stored as "3".
							String month = date.substring(5, date.indexOf("月"));
							((EditText)mainJson.get("_AccountMonth")).setText(month.replaceFirst("^0", ""));
							_AccountMonthCode = month.replaceFirst("^0", "");
						} else {
							((EditText)mainJson.get("_AccountMonth")).setText("");
							_AccountMonthCode = "";
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			// The listener is added after setText, so the prefilled date does not trigger it.
			editText.addTextChangedListener(watcher);
		}
		layout.addView(textView, labelParams);
		layout.addView(lineView, lineParams);
		layout.addView(editText, fieldParams);
		try
		{
			mainJson.put(id, editText);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Hidden at creation; only the mode switch makes this row visible.
		if (id.equals("_InvoBillnum"))
		{
			layout.setVisibility(View.GONE);
		}
		invoiceContent.addView(layout, rowParams);
	}
	
	/**
	 * Adds the agency switch row, then the collapsible block with agency code and name fields, and
	 * registers those fields as _ActcompId and _ActcompName.
	 */
	private void insertToggleButton(String description, boolean isToggle, String code, String name)
	{
		// Replaced on each call; the switch listener reads this field, so it acts on the latest
		// block.
		orgLayout = new LinearLayout(this);
		orgLayout.setOrientation(LinearLayout.VERTICAL);
		if (!isToggle) {
			orgLayout.setVisibility(View.GONE);
		}
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		LinearLayout.LayoutParams dividerMarginParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		dividerMarginParams.setMargins(20, 0, 20, 0);
		weightParams.weight = 1;
		// 整行
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		layout.setPadding(10, 6, 10, 6);
		// 标题
		TextView textView = new TextView(this);
		textView.setTextSize(18);
		textView.setTextColor(Color.rgb(153, 153, 153));
		textView.setText(description);
		// 切换按钮
		switchBtn = new Switch(this);
		switchBtn.setChecked(isToggle);
		// The switch only shows or hides the block; the field texts are kept either way.
		switchBtn.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					orgLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					orgLayout.setVisibility(View.GONE);
				}
			}
		});
		layout.addView(textView, weightParams);
		layout.addView(switchBtn, wrapParams);
		// The switch row is added before orgLayout, so the block appears directly beneath it.
		invoiceContent.addView(layout, rowParams);
		// 显示的主体
		// 顶部分割
		TextView topLine = new TextView(this);
		topLine.setBackgroundColor(Color.GRAY);
		orgLayout.addView(topLine, dividerParams);
		// 机构代码
		LinearLayout codeLayout = new LinearLayout(this);
		codeLayout.setOrientation(LinearLayout.HORIZONTAL);
		codeLayout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		codeLayout.setPadding(10, 6, 10, 6);
		TextView codeLabel = new TextView(this);
		codeLabel.setTextSize(18);
		codeLabel.setTextColor(Color.rgb(153, 153, 153));
		codeLabel.setText("机构代码:");
		EditText codeEdit = new EditText(this);
		codeEdit.setTextSize(18);
		codeEdit.setTextColor(Color.rgb(0, 0, 0));
		codeEdit.setText(code);
		codeEdit.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		codeLayout.addView(codeLabel, wrapParams);
		codeLayout.addView(codeEdit, weightParams);
		try
		{
			// Submit reads this view by key, whether the block is shown or not.
			mainJson.put("_ActcompId", codeEdit);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		orgLayout.addView(codeLayout, rowParams);
		// 分割
		TextView bottomLine = new TextView(this);
		bottomLine.setBackgroundColor(Color.GRAY);
		orgLayout.addView(bottomLine, dividerMarginParams);
		// 机构名称
		LinearLayout nameLayout = new LinearLayout(this);
		nameLayout.setOrientation(LinearLayout.HORIZONTAL);
		nameLayout.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		nameLayout.setPadding(10, 6, 10, 6);
		TextView nameLabel = new TextView(this);
		nameLabel.setTextSize(18);
		nameLabel.setTextColor(Color.rgb(153, 153, 153));
		nameLabel.setText("机构名称:");
		EditText nameEdit = new EditText(this);
		nameEdit.setTextSize(18);
		nameEdit.setTextColor(Color.rgb(0, 0, 0));
		nameEdit.setText(name);
		nameEdit.setBackgroundResource(fakeR.getId("drawable", "bg_edittext"));
		nameLayout.addView(nameLabel, wrapParams);
		nameLayout.addView(nameEdit, weightParams);
		try
		{
			mainJson.put("_ActcompName", nameEdit);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		orgLayout.addView(nameLayout, rowParams);
		invoiceContent.addView(orgLayout, contentParams);
	}
	
	/**
	 * A bottom edge that rises by more than 100 pixels is taken as the keyboard opening, and one
	 * that drops by more than 100 as the keyboard closing; smaller changes are ignored.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// Keyboard closed: the image is restored to full height and the pan target is cleared.
		if (bottom - oldBottom > 100)
		{
			if (invoicePic != null)
			{
				// Posting defers the resize until the current layout callback has returned.
				invoicePic.post(new Runnable(){
					@Override
					public void run()
					{
						hasKeyboard = false;
						ViewGroup.LayoutParams params = invoicePic.getLayoutParams();
						params.height = invoiceHeight;
						invoicePic.setLayoutParams(params);
						invoicePic.locationPic(1, 0, 0, true);
					}
				});
			}
		}
		else if (oldBottom - bottom > 100)
		{
			// Keyboard opened: the image shrinks to half height and is panned to the last focused
			// field, using the position stored by its focus handler.
			if (invoicePic != null)
			{
				invoicePic.post(new Runnable(){
					@Override
					public void run()
					{
						hasKeyboard = true;
						ViewGroup.LayoutParams params = invoicePic.getLayoutParams();
						params.height = invoiceHeight/2;
						invoicePic.setLayoutParams(params);
						invoicePic.locationPic(1, 0, 0, false);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							
							@Override
							public void run()
							{
								invoicePic.locationPic(6, (currentX+invoiceWidth/2)/2, currentY/2, true);
							}
						}, 0);
					}
				});
			}
		}
	}
	
	/**
	 * Receives the lookup pick and dispatches on the returned title, setting the field's text to
	 * the name and the matching code field to the code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			String title = bundle.getString("title");
			String name = bundle.getString("name");
			String code = bundle.getString("code");
			try
			{
				// Both mode titles map to the same income type field, because the lookup row
				// changes its title with the mode.
				if (title.equals("进项类型") || title.equals("销项类型"))
				{
					((EditText)mainJson.get("_IncomeType")).setText(name);
					_IncomeTypeCode = code;
				}
				else if (title.equals("经办人"))
				{
					((EditText)mainJson.get("_InvoiceMan")).setText(name);
					_InvoiceManCode = code;
				}
				else if (title.equals("合同"))
				{
					((EditText)mainJson.get("_InvoicePact")).setText(name);
					_InvoicePactCode = code;
				}
				else if (title.equals("结构类型"))
				{
					((EditText)mainJson.get("_Structure")).setText(name);
					_StructureCode = code;
				}
				else if (title.equals("会计期"))
				{
					((EditText)mainJson.get("_AccountMonth")).setText(name);
					_AccountMonthCode = code;
				}
				else if (title.equals("项目"))
				{
					((EditText)mainJson.get("_InvoProj")).setText(name);
					_InvoProjCode = code;
					// In output mode a project also fills the bill number from "project_bill";
					// this toggles the EditText itself, while the mode switch shows or hides the
					// row around it.
					if (currentChoice == 1)
					{
						((EditText)mainJson.get("_InvoBillnum")).setText(bundle.getString("project_bill"));
						((EditText)mainJson.get("_InvoBillnum")).setVisibility(View.VISIBLE);
					}
					else
					{
						((EditText)mainJson.get("_InvoBillnum")).setText("");
						((EditText)mainJson.get("_InvoBillnum")).setVisibility(View.GONE);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the UI thread and steps the save sequence by the "operation" string from the worker
	 * threads.
	 */
	class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = msg.getData();
			String state = b.getString("operation");
			// Save failed: the flow ends here, and the form stays as it is for another attempt.
			if (state.equals("finish"))
			{
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}
			else if (state.equals("success"))
			{
				// Save succeeded: the progress dialog stays open while the attachment uploads.
				uploadAttach(b.getString("id"));
			}
			else if (state.equals("uploadsuccess"))
			{
				// The result dialog cannot be dismissed by back or outside taps; one of its two
				// buttons must be used.
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(CheckActivity.this);
				builder.setCancelable(false);
				builder.setMessage("发票录入成功");
				builder.setPositiveButton("再录一张", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent();
				    	intent.setClass(CheckActivity.this, MainActivity.class);
				    	Bundle tmpBundle = new Bundle();
				    	tmpBundle.putString("productURL", productURL);
				    	// bundle here is the activity's launch extras, so the operator and
				    	// enterprise values are passed on to the next scan.
				    	tmpBundle.putString("operatorName", bundle.getString("operatorName"));
				    	tmpBundle.putString("operatorCode", bundle.getString("operatorCode"));
				    	tmpBundle.putString("enterpriseNo", bundle.getString("enterpriseNo"));
				    	intent.putExtras(tmpBundle);
				    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	startActivity(intent);
					}
				});
				builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the close broadcast defined by MainActivity before finishing this
						// activity.
						Intent closeIntent = new Intent();
						closeIntent.setAction(MainActivity.CLOSE_ACTION);
						sendBroadcast(closeIntent);
						finish(); 	
					}
				});
				builder.show();
			}
			else if (state.equals("uploadfail"))
			{
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
