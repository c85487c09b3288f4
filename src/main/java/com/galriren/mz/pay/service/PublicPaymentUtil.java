/*
 * Static helpers for the public-payment screens: a form check, plus walkers over a response map
 * shaped RESULTS → PROVINCE list → CITY → COMPANY. The walkers return province names, a province's
 * city names, a city's company names, or a company-name-to-PROID map. CITY and COMPANY can each be
 * one map or a list of maps, and the walkers handle both shapes. The last two helpers flatten a
 * map to its values and parse a map's text form back into a map. No state is kept between calls.
 */
package com.galriren.mz.pay.service;

import com.galriren.mz.pay.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PublicPaymentUtil {
    
    /**
     * Returns an empty string when both fields are filled, otherwise the message for the first
     * missing one; the company counts as missing while it still holds the placeholder 部门/单位
     * (Department/Unit).
     */
    public static String validate(String Company,String billNum){
    	String str="";
    	if(Company==null || "".equals(Company)||"部门/单位".equals(Company)){
    		str="部门/单位 必须填写！";
    		return str;
    	}else {
    		if(billNum==null ||"".equals(billNum)){
        		str="缴费账号必须填写";
        		return str;
    		}
		return str;
	}
    }
    
	/**
	 * A null or empty response gives an empty list; otherwise RESULTS and its PROVINCE list must
	 * be present, and names come back in list order.
	 */
	public static List<String> findAllProvince(Map responseMap){
		ArrayList<String> allProvinceList=new ArrayList<String>();
		if(responseMap !=null && !responseMap.isEmpty()){
			HashMap resultMap=(HashMap)responseMap.get("RESULTS");//最外层map
			ArrayList provinceList= (ArrayList)resultMap.get("PROVINCE");
			for(int i=0;i<provinceList.size();i++){//遍历所有省
				HashMap provinceMap=(HashMap)provinceList.get(i);
				String provinceName=provinceMap.get("PROVINCENAME").toString();
				allProvinceList.add(provinceName);
			}
		}
		return allProvinceList;
	}
	
	/**
	 * Collects the cities of every PROVINCE entry whose PROVINCENAME equals province; an unmatched
	 * province gives an empty list, and unlike findAllProvince this method requires a non-null
	 * responseMap.
	 */
	public static List findAllCityByProvince(Map responseMap,String province){
		List citylist=new ArrayList();
		
				HashMap resultMap=(HashMap)responseMap.get("RESULTS");
				ArrayList provinceList= (ArrayList)resultMap.get("PROVINCE");
				//遍历所有的省
				for(int i=0;i<provinceList.size();i++){
					HashMap provinceMap=(HashMap)provinceList.get(i);
					if(province.equals(provinceMap.get("PROVINCENAME"))){//对应的省 然后再拿查到的省对应的城市
						Object city= provinceMap.get("CITY");
						// CITY may be a single map or a list of maps, and both shapes add to the
						// same result.
						if(city instanceof HashMap){
							HashMap cityMap=(HashMap)city;
							citylist.add(cityMap.get("CITYNAME").toString());
							LogUtil.getInstance().debug(provinceMap.get("PROVINCENAME").toString()+" 省所对应的城市   "+ cityMap.get("CITYNAME").toString());
						}
						else if(city instanceof ArrayList){
							ArrayList citylist2=(ArrayList)city;
				              //遍历出这个省对应的城市
							for(int j=0;j<citylist2.size();j++){
									HashMap map=((HashMap)citylist2.get(j));
									//把每个省对应的城市一次放入到city
									citylist.add(map.get("CITYNAME").toString());
									LogUtil.getInstance().debug(provinceMap.get("PROVINCENAME").toString()+" 省所对应的城市   "+ map.get("CITYNAME").toString());
							    }
						}
					}
				}
            return citylist;
		}
	
	/**
	 * Same walk as findAllCityByProvince, then the matching city's COMPANY, which is again one map
	 * or a list, supplies the COMPANYNAME values; every matching province and city adds, so
	 * repeated entries repeat in the list.
	 */
	public static List findCompanyListByCity(HashMap responseMap,String province,String cityname){
		List companylist=new ArrayList();
		HashMap resultMap=(HashMap)responseMap.get("RESULTS");
		ArrayList provinceList= (ArrayList)resultMap.get("PROVINCE");
		for(int i=0;i<provinceList.size();i++){//遍历所有省
			HashMap provinceMap=(HashMap)provinceList.get(i);
			if(province.equals(provinceMap.get("PROVINCENAME"))){//对应的省 然后再拿查到的省对应的城市
				Object city= provinceMap.get("CITY");
				if(city instanceof HashMap){
					HashMap cityMap=(HashMap)city;
					String cityname2=cityMap.get("CITYNAME").toString();
					if(cityname.equals(cityname2)){
						Object objcompany=cityMap.get("COMPANY");
						//对应的公司的集合放到 company里面
						if(objcompany instanceof HashMap){
							companylist.add(((HashMap)objcompany).get("COMPANYNAME").toString());
						}
						// Written as a separate if: a HashMap is not a List, so at most one of the
						// two checks adds.
						if(objcompany instanceof List){
							List list=(List)objcompany;
							for(int n=0;n<list.size();n++){
								companylist.add(((HashMap)list.get(n)).get("COMPANYNAME").toString());
							}
						}
					}
				}else if(city instanceof ArrayList){
					ArrayList citylist2=(ArrayList)city;
		              //遍历出这个省对应的城市
					for(int j=0;j<citylist2.size();j++){
							HashMap map=((HashMap)citylist2.get(j));
						   if(cityname.equals(map.get("CITYNAME").toString())){
							     Object objcompany=map.get("COMPANY");
								 if(objcompany instanceof HashMap){
										companylist.add(((HashMap)objcompany).get("COMPANYNAME").toString());
								 }
								 if(objcompany instanceof List){
										List list=(List)objcompany;
										for(int n=0;n<list.size();n++){
											companylist.add(((HashMap)list.get(n)).get("COMPANYNAME").toString());
										}
								 }
						    }
					   }
				    }
			}
		}
		return companylist;
	}
	
	//根据 省 市 查询该城市对应的 companyname 和 proid
	public static Map<String,String> findCompanyMapByCity(Map responseMap,String province,String cityname){
		// Same walk as findCompanyListByCity, but it keeps COMPANYNAME → PROID; a repeated name
		// keeps the PROID seen last, so companies named A with PROID 1 and then 2 leave A=2.
		Map<String,String> companyIdName=new HashMap<String,String>();
		HashMap resultMap=(HashMap)responseMap.get("RESULTS");
		ArrayList provinceList= (ArrayList)resultMap.get("PROVINCE");
		for(int i=0;i<provinceList.size();i++){//遍历所有省
			HashMap provinceMap=(HashMap)provinceList.get(i);
			if(province.equals(provinceMap.get("PROVINCENAME"))){//对应的省 然后再拿查到的省对应的城市
				Object city= provinceMap.get("CITY");
				if(city instanceof HashMap){
					HashMap cityMap=(HashMap)city;
					String cityname2=cityMap.get("CITYNAME").toString();
					if(cityname.equals(cityname2)){
						Object objcompany=cityMap.get("COMPANY");
						//对应的公司的集合放到 company里面
						if(objcompany instanceof HashMap){
							HashMap companymap=(HashMap)objcompany;
							companyIdName.put(companymap.get("COMPANYNAME").toString(), companymap.get("PROID").toString());
						}
						if(objcompany instanceof List){
							List list=(List)objcompany;
							for(int n=0;n<list.size();n++){
								HashMap companymap=(HashMap)list.get(n);
								companyIdName.put(companymap.get("COMPANYNAME").toString(), companymap.get("PROID").toString());
							}
						}
					}
				}else if(city instanceof ArrayList){
					ArrayList citylist2=(ArrayList)city;
		            // 遍历出这个省对应的城市
					for(int j=0;j<citylist2.size();j++){
							HashMap map=((HashMap)citylist2.get(j));
						   if(cityname.equals(map.get("CITYNAME").toString())){
							     Object objcompany=map.get("COMPANY");
								 if(objcompany instanceof HashMap){
									    HashMap companymap=(HashMap)objcompany;
									    companyIdName.put(companymap.get("COMPANYNAME").toString(), companymap.get("PROID").toString());
								 }
								 if(objcompany instanceof List){
										List list=(List)objcompany;
										for(int n=0;n<list.size();n++){
											HashMap companymap=(HashMap)list.get(n);
										    companyIdName.put(companymap.get("COMPANYNAME").toString(), companymap.get("PROID").toString());
										}
								 }
						    }
					   }
				    }
			}
		}
		LogUtil.getInstance().debug("companyname 和所对应的 proid ："+ companyIdName.toString());
		return companyIdName;
	}
	
	/**
	 * map转为 list
	 * @param map
	 * @return
	 */
	public static List<String> parseSearch(Map map){
		// Returns the map's values as strings in its key iteration order, and a null value throws
		// on toString; listname collects the keys only for the debug log.
		List<String> list=new ArrayList<String>();
		
		List<String> listname=new ArrayList<String>();
		Set set= map.keySet();
		Iterator iter=set.iterator();
		while((iter.hasNext())){
			String s=iter.next().toString();
			listname.add(s);
			 list.add(map.get(s).toString());
		}
	    LogUtil.getInstance().debug("list++++++++++++"+list.toString());
	    LogUtil.getInstance().debug("listname++++++++"+listname.toString());
		return list;
	}
	
	/**
	 * Parses text such as "{A=1, B=2}" into A→1, B→2: it drops the first and last characters,
	 * splits on commas, then splits on '='. Keys are trimmed but values are not. An entry with no
	 * value or with more than one '=', such as "C=" or "C=x=y", is stored with an empty value, and
	 * a comma inside a value starts a new entry. str must be at least two characters long.
	 */
	public static Map<String, String> stringToMap(String str) {
		// 去除字符串首尾的"{"和"}"
		String subString = str.substring(1,str.length()-1);
		System.out.println(subString);
		// 根据","分割字符串
		String[] arr = subString.split(",");
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < arr.length; i++) {
			// 根据"="分割键值对
			String[] arr2 = arr[i].split("=");
			if (arr2.length == 2)
				map.put(arr2[0].trim(), arr2[1]);
			else
				// 如果没有值则只保存键
				map.put(arr2[0].trim(), "");
			System.out.println(map.toString());
		}
		// Logs TRAN_AMT as a check, which is null when that key is absent.
		LogUtil.getInstance().debug("map to String :::" + map.get("TRAN_AMT"));
		return map;

	}


	
	
}
