/*
 * Collects the string codes the client sends to name a server operation, one public static final
 * constant per operation, plus a fixed teller number. Callers pick a code by constant name and the
 * codes must be compared as whole strings. Most codes are six digits starting with 800; the rest
 * fall in other series such as 511, 900 and 9100, and they range from six to eight characters,
 * with one ending in a letter. Some names hold identical codes, and some names also appear in
 * Constant with a different meaning. The class has only static fields, so an instance carries no
 * state.
 */
package com.galriren.mz.pay.beans;

import java.io.Serializable;

public class URLs  implements Serializable{
    /**
     * Fourteen characters with leading zeros. It is kept as a String so the zeros survive, which
     * an int or long would drop.
     */
    public static final String TELLERID ="00000000000001";//柜员号
    /**
     * CLEAR_AVAIL and AVAIL_CLEAR differ only in word order and their codes differ by one digit
     * (800998 vs 800999), so mixing them up still compiles.
     */
    public static final String CLEAR_AVAIL = "800998";
    public static final String AVAIL_CLEAR = "800999";//恢复挂起现金

    public static final String GET_IDENTIFYING_CODE = "800000";// 获取手机验证码

    public static final String CHECKING_MOBILE_CODE = "800001";// 校验手机验证码

    public static final String USER_REGISTER = "800002";// 用户注册

    /**
     * Codes are not listed in numeric order (800006, 800008, 800007, 800005 follow one another),
     * so search by value, not by position, when checking whether a code is already taken.
     */
    public static final String REGET_PASSWORD = "800006";// 重置登录密码

    public static final String REGET_PAY_PASSWORD = "800008";// 重置支付密码

    public static final String UPDATE_PAY_PASSWORD = "800007";// 修改支付密码

    public static final String UPDATE_PASSWORD = "800005";// 修改登录密码

    public static final String USER_LOGIN_IN = "800011";// 用户登陆

    public static final String VERSION_CHECK= "800190";// 版本检测

    public static final String USER_LOGOUT = "800012";// 用户注销

    public static final String QUERY_BALANCE = "800013";// 查询余额

    public static final String USER_FILL_MONEY = "800014";// 用户充值

    public static final String USER_CASH_OUT = "800015";// 用户提现

    public static final String USER_TRANSFER = "800016";// 用户转账(普通转账)

    /**
     * This is the same code as DEAL_RECORD_QUERY below, so the two names send the same request. A
     * switch over code strings can carry only one of them as a case label.
     */
    public static final String USER_ORDER_LIST = "800017";// 用户交易明细查询
    
    public static final String QUERY_ORDER_DETAILS_TRANSFER_OUT = "800018";// 交易明细转账支出查询

    public static final String QUERY_ORDER_DETAILS_TRANSFER_IN = "800030";// 交易明细转账转入查询
    
    public static final String QUERY_ORDER_DETAILS_RECHARGE = "800029";// 交易明细充值查询

    public static final String QUERY_ORDER_DETAILS_CASH_OUT = "800027";// 交易明细提现查询

    public static final String QUERY_ORDER_DETAILS_CONSUME = "800026";// 交易明细消费查询

    public static final String PAY_ORDER = "800019";// 订单支付

    public static final String ORDER_DELAY = "800020";// 订单延迟

    public static final String ORDER_CANCLE = "800021";// 订单取消

    public static final String ORDER_REFUND = "800022";// 订单退款申请

    public static final String BANK_CARD_BOUND = "800023";// 银行卡绑定

    public static final String BANK_CARD_UNBOUND = "800024";// 解除绑定银行卡

    public static final String BANK_CARD_BOUND_LIST = "800025";// 银行卡绑定列表查询

    public static final String REAL_NAME_AUTHENTICATION = "800225";// 实名认证

    public static final String USER_CASH_LOAN_FEE = "800039";// 提现手续费查询
    
    public static final String CLEAR_METHOD = "800250";

	/**
	 * The 511 series starts here. These codes share no leading digits with the 800 series, so any
	 * dispatch by prefix has to cover both.
	 */
	public static final String SEARCH_PAYMENT = "511010";//水电煤单位查询
	public static final String PHONE_PAYMENT = "511011";//手机充值查询
	public static final String WATER_ELE_PAYMENT = "511012";//水电煤代缴
	public static final String BANK_TRANSFER_RECORD = "511015";//查询历史
	public static final String FROOZEN_AVAIL = "511001";//恢复挂起账户

	public static final String TRANS_CHARGE_SEARCH = "511008";//手续费查询
    public static final String SAVE_ERROR_LOG = "800099";// 错误上报日志

    public static final String FEED_BACK = "800157";// 意见反馈

    public static final String BOUND_MOBILE_POS = "800226";//绑定手机刷卡器

	public static final String QUERY_MOBILE_POS = "800806";//获取手机刷卡器信息

    /**
     * "800225B" begins with REAL_NAME_AUTHENTICATION's "800225", so startsWith("800225") would
     * accept both and only equals() tells them apart. It is also the one code here that
     * Integer.parseInt cannot read.
     */
    public static final String CHANGE_USER_INFO = "800225B";// 用户介绍提交

    public static final String GET_USER_INFO = "800003";// 用户介绍查询

    public static final String UPDATE_USER_INFO = "800004";// 修改用户信息

    public static final String DEAL_RECORD_QUERY = "800017";//交易记录查询

    public static final String USER_FILL_MONEY_TYPE = "800245";//充值记录查询

    public static final String BOUND_MESSAGE = "800227";//绑定短信

    /**
     * Loan codes run from 800260 to 800262 here. They continue with 800263 to 800265 further down,
     * then 800266 to 800269 for the fund transfer and record queries.
     */
    public static final String APPLY_LOAN = "800260";// 申请贷款

    public static final String LOAN_SEARCH = "800261";// 贷款查询

    public static final String LOAN_CONDITION = "800262";// 申请条件
    
    public static final String ABOUT_MESSAGE = "800246";//关于信息
    
    public static final String SET_SAFE_QUESTION = "800009";// 设置安全问题
    
    public static final String QUERY_SAFE_QUESTOIN = "800010";// 查询安全问题
    
    public static final String INIT_BUTTON_TEXT = "800335";// 按钮初始化
    
    public static final String QUERY_USER_INFO_BY_MOBILE= "800800";// 通过手机号查询用户信息
    
    public static final String QUERY_LOCK_ACCOUNT= "800801";// 查询账户锁定信息
    
    public static final String ACTIVE_QUERY= "800802";// 审核状态查询
    
    public static final String ACTIVE_QUERY_ALL= "800809";// 审核人员列表查询
    
    public static final String APPLY_ACCOUNT_LOCK= "800803";// 账户变锁申请
    
    public static final String APPLY_ACCOUNT_LOCK_WITHDRAW= "800804";// 账户变锁撤销
    
    public static final String APPLY_ACTIVE= "800805";// 审核请求
    
    public static final String LOTTERY_ISSUE_QUERY= "800431";//彩票期号查询
    
    public static final String QUERY_MY_LOAN_ALL= "800263";//查询我的贷款列表
    
    public static final String QUERY_MY_LOAN_PIC_ALL= "800264";//查询指定贷款的图片列表
    
    public static final String UPLOAD_CONDITION= "800265";//查询贷款申请条件
    
    /**
     * This holds 800252, the same value as PUBLIC_CITY_QUERY further down. public_CITY_QUERY2 is a
     * different code, 800255.
     */
    public static final String PUBLIC_PAYMENT_QUERY= "800252";//公用水电煤安全查询--查询市
    
    public static final String PUBLIC_PAYMENT_QUERY_CH= "800450";//公用水电煤安全查询---查询通道
    
    public static final String public_CITY_QUERY2= "800255";//公用水电煤安全查询--查询市
    
    public static final String PUBLIC_PROVINCE_QUERY= "800254";//公用水电煤安全查询--查询省
    
    public static final String PUBLIC_COMPANY_QUERY= "800256";//公用水电煤安全查询--查询状态
    
    public static final String PUBLIC_PAYMENT_ARRE= "800257";//公用水电煤安全查询--欠费查询
    
    public static final String PUBLIC_PAYMENT= "800258";//公用水电煤安全查询--交费
    
    public static final String RECHARGE_FEE= "800247";//充值费率
    
    /**
     * From here the 900 series (900155 to 900164) is mixed in with 800 codes. 900017 below shares
     * the 900 prefix but sits outside that run.
     */
    public static final String CASH_RECHARGE_TYPE= "900157";//代理商充值方式集合(代理商充值查询方式)
    
    public static final String PHONE_RECHARGE_ADDRESS_QUERY= "800235";//充值地址联动查询(省市联动)
    
    public static final String PHONE_RECHARGE_QUERY= "800236";//充值面值查询(运营商)
    
    public static final String PHONE_RECHARGE_ORDER= "800237";//账户充值
    
    public static final String GAME_ID_QUERY= "800231";//游戏类型查询
    
    public static final String GAME_INFO_QUERY= "800232";//游戏信息查询
    
    public static final String GAME_SERVER_QUERY= "800233";//游戏充值首页游戏区服查询
    
    public static final String GAME_RECHARGE_ORDER= "800234";//游戏区服充值查询
    
    public static final String UPLOAD_SIGN= "800241";//上传签名文件
    
    public static final String CHECK_PAY_PWD= "800270";//校验支付密码
    
    /**
     * This code is seven characters, one more than the surrounding 800xxx codes, so a length check
     * that assumes six digits would reject it.
     */
    public static final String RECHARGE_CHECK= "8005511";//交易校验
    
    public static final String INIT_PIC= "900155";//初始化图片
    
    public static final String CHONG_QIAN_LIST= "900017";//充值方式列表(跳转H5)
    
    public static final String QUERY_TEXT= "900156";//查询界面文本
    
    public static final String YING_LI_BAO= "900158";//盈利宝
    
    public static final String QUERY_REGISTER_AGREEMENT= "900159";//注册协议查询
    
    public static final String QUERY_SHARE_CONTENT= "900160";//分享文案查询
    
    public static final String SHARE_FRIEND= "900164";//推荐好友
    
    public static final String QUERY_SHOU_YI_ITEM= "900162";//交易收益明细
    
    public static final String IN_STATUS_STAG= "511000";//收益状态
    
    public static final String ADD_BANK_CARD= "800123";//添加银行卡
    
    public static final String BANK_ORDER_BUILD= "800722";//银行卡下单
    
    /**
     * The 9100 series uses seven digits. DELETE and UPDATE are consecutive, as are RECORD_CARD
     * (9100009) and TRANSFER_USER_T0_USER (9100008) below.
     */
    public static final String DELETE_BANK_CARD= "9100018";//删除银行卡
    
    public static final String UPDATE_BANK_CARD= "9100019";//修改银行卡
    
     public static final String QUERY_BANK_PROVINCE_CITY= "800242";//查询银行卡省、市及城市
    
    public static final String QUERY_BANK_PROVINCE_CITY_WITHOUT_USERNAME= "800243";//不输入用户号查询银行卡省、市及城市
    
    public static final String QUERY_BANK_NAME= "800244";//查询开户行
    
    public static final String PAYMENT_ON_ACCOUNT= "800248";//充值转入到余额 
	
	public static final String TRANS_DETAIL_SEARCH= "511007";//交易明细查询
	
	public static final String RECORD_CARD= "9100009";//录卡
	
	public static final String TRANSFER_USER_T0_USER= "9100008";//转账到卡
	
	/**
	 * Same value as PUBLIC_PAYMENT_QUERY (800252), so either name sends the same code.
	 */
	public static final String PUBLIC_CITY_QUERY= "800252";//公用水电煤安全查询--查询市
	
	public static final String UPLOAD_PHOTO= "800332";//查询图片地址 
	
	/**
	 * Only these two consecutive codes start with 412.
	 */
	public static final String REQUEST_TENANT= "412223";//请求租户号
	
	public static final String TENANT_NO_SEARCH= "412224";//租户号查询
	
	/**
	 * Travel codes are grouped by tens: train runs from 800110 to 800114, hotel from 800130 to
	 * 800132, and air uses 800150 and 800151.
	 */
	public static final String MY_TRAIN_TICKET_ORDER= "800114";// 我的火车票订单
	
	public static final String ORDER_TRAIN_TICKET= "800111";// 下火车票订单
	
	public static final String QUERY_TRAIN_TICKET= "800110";// 查询火车票
	
	public static final String HOTEL_ORDER= "800132";// 下酒店订单
	
	public static final String QUERY_HOTEL_DETAIL= "800131";// 查询酒店详情
	
	public static final String QUERY_HOTEL_INFO= "800130";// 查询酒店
	 
	public static final String ORDER_AIR_TICKET= "800151";// 下机票订单
	
	public static final String QUERY_AIR_TICKET= "800150";// 查询机票

    public static final String CRETGUIDEURL = "800100";  //平台介绍

    /**
     * This begins with QUICK_PAYMENT's "900222" and adds two digits. A startsWith check for the
     * payment code would also match this record query, so compare with equals().
     */
    public static final String QUICK_PAYMENT_RECORD = "90022202";  //快捷支付记录查询

    public static final String QUICK_PAYMENT = "900222";  //快捷支付交易码

    /**
     * TRANSFER_ACCOUNT, BOUND_MOBILE_POS and ACCOUNT_RECHARGE also exist in Constant, in the same
     * package, as label texts. Inside each class an unqualified name means that class's own field.
     * Code elsewhere must write URLs.X to get the operation code rather than the label.
     */
    public static final String TRANSFER_ACCOUNT = "800723";// 转账汇款接口

    public static final String CREDIT_ORDER_BUILD = "800712";// 信用卡还款下单接口

    public static final String CREDIT_FEE_QUERY = "800711";// 查询信用卡转账费率

    public static final String QUERY_IC_BROAD = "800701";// 查询角标

    /**
     * This code differs from QUERY_BALANCE (800013), and the two are not interchangeable.
     */
    public static final String BALANCE_QUERY_RESULT = "800702";// 查询账户余额

    public static final String Bank_FEE_QUErY = "800721";// 银行转账手续费查询

    public static final String CREDIT_REPAYMENT = "800713";// 信用卡查询额度
    
    public static final String APP_EXPLAIN = "800807";// 应用程序说明
    
    public static final String GET_LINK = "800810";// 获取连接
	
	
	public static final String QUERY_RECORD_USE = "800269";// 查询账户用款记录
	
	public static final String QUERY_LICAI_RECORD = "800268";// 查询理财记录
	
	public static final String FUND_ACCOUNT_OUT = "800267";// 理财资金转出
	
	public static final String FUND_ACCOUNT_IN = "800266";// 理财资金转入

	public static final String ASK_REQUEST = "800088";
	
	public static final String ACCOUNT_PAY = "800221";// 帐户支付

	public static final String CARD_PAY = "800222";// 刷卡支付

	public static final String ACCOUNT_RECHARGE = "800301";// 帐户充值

    public static final String SWITCH_CHECK = "800090";// 获取星站图片开关

    public static final String SIGN_UPLOAD_TWO = "800666";// 通用图片上传接口


    public static final String ALIPAY_RECHARGE_ORDER = "800240";  //支付宝充值订单号

    /**
     * Only this code starts with 822.
     */
    public static final String UPDATE_KEY = "822226";// 更新密钥

}
