/*
 * Shows a menu of card application entries. Each entry's click opens BanKaView2 with two intent
 * extras, a type tag and a web address. The screen keeps no state of its own. The three listeners
 * differ only in the extras they pass.
 */
package com.galriren.mz.pay.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;

public class BanKaActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ban_ka_one);
		findViewById(R.id.jt_bk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(BanKaActivity.this,BanKaView2.class);
				// This entry sends the same XY tag as the next one, so the url is the only extra
				// that tells the two apart.
				intent.putExtra("type", "XY");
				//交通银行
				intent.putExtra("url", "https://creditcardapp.bankcomm.com/applynew/front/apply/mgm/account/wechatEntry.html?recomId=RECOM_ID_PLACEHOLDER&saleCode=SALE_CODE_PLACEHOLDER&entryRecomId=");
				startActivity(intent);
			}
		});
		//兴业银行
		findViewById(R.id.xy_bk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(BanKaActivity.this,BanKaView2.class);
				intent.putExtra("type", "XY");
				// The short address is passed through as is; BanKaView2 receives it under the url
				// key.
				intent.putExtra("url", "http://w.url.cn/s/A1hY4Sr");
				startActivity(intent);
			}
		});
		//民生银行
		findViewById(R.id.ms_bk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(BanKaActivity.this,BanKaView2.class);
				intent.putExtra("type", "MS");
				// The long encoded query string is passed through unchanged, with no parsing or
				// rebuilding here.
				intent.putExtra("url", "https://creditcard.cmbc.com.cn/wsonline/home/homeTH.jhtml?recommendInfo=ef0l8uzuls7kV+XYuMvFD0TG8v/sdPqFIOEgvgvDFMNYy7+lbL3LuDj458JgqMNtetP2RLE9eSKKznY3cWCRyKn7TCIL3T72xIzU/FU4W1+PU3u56bt85M+igA8Zv0YGCTJ9jIUYkSqkgpg35qJDiSB9Kk+ZJaH891MnyQtFRhgvJkomv9eB8G7DHE6Iq65TQoMeg9v6iva8RLS17wMrajMpXKKIkKEL/tT3erb1ovgaeK230mT/6R/gn6q+kYt1MhCCBQRdJ/Gug++35PDGSpUAmu4rQEYDVNbuW6ZImhH/MsVX+4sJRT4niWiIYd17i38bBBQxYMcKIF79OaOQIQ==&time=1480037410933");
				startActivity(intent);
			}
		});
	}
}
