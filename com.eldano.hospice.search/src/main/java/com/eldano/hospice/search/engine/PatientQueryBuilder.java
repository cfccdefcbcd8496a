/*
 * Builds Hibernate criteria queries that look for other patient records sharing chosen attributes
 * with one given Patient. Each public match method fills an array of SearchCriteria from that
 * patient's fields and passes it to the inherited buildQuery. populateQuery turns a single
 * criterion into a restriction: it rewrites provider, state and facility field names into paths on
 * the alias p, converts birth dates to Date, and swaps some form values for descriptions from
 * frmDesc. postConfigure adds ascending last-name and first-name sorting when the query lacks it.
 */
package com.eldano.hospice.search.engine;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.hibernate.criterion.Criterion;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.search.util.AbstractQueryBuilder;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.search.util.SearchException;

/**
 * 患者查询生成器。
 * 为患者记录的各种匹配查询生成查询语句。
 */
public class PatientQueryBuilder
    extends AbstractQueryBuilder
{
  //标准参数自定义常量
  public static final String PROVIDER = "provider";
  /**
   * STATECODE and FACID are not compared on the patient itself; populateQuery rewrites them to
   * p.facilityStateCode and p.facilityId on the provider alias.
   */
  public static final String STATECODE = "stateCode";
  public static final String FACID = "facId";
  public static final String GENDER = "genderCode";
  public static final String RACE = "raceCode";
  public static final String ETHNICITY = "ethnicityCode";
  public static final String PATIENTCODE = "patientCode";
  /**
   * Also the name that a lowercase "birthdate" criterion is renamed to, so both spellings reach
   * the birthdate branch.
   */
  public static final String BIRTHDATE = "birthDate";
  public static final String FIRSTNAME = "firstName";
  public static final String LASTNAME = "lastName";
  public static final String SSN = "socialSecurityNumber";
  //表单值的描述信息，键为"表单名:值"
  private Properties frmDesc;
  public PatientQueryBuilder() {}
  public PatientQueryBuilder(String initiativeCd) {
  }
  /**
   * Must be called before populateQuery handles a criterion with display type 1, 2, 15 or 21,
   * because that path calls getProperty on frmDesc.
   */
  public void setDescriptions(Properties desc) {
    frmDesc = desc;
  }
  /**
   * 为每一个查询条件向查询中添加对应的限制条件，并根据字段设置其比较值。
   */
  protected void populateQuery(CriteriaQuery query,
                               SearchCriteria criteria) throws SearchException {
    // This local name, not the criterion's stored name, picks the branch below and is passed to
    // getCriterion. The lowercase rename changes both the stored name and this local name.
    String fieldName = criteria.getFieldName();
    //将字段名birthdate转换为birthDate
    if (StringUtils.equals(fieldName, "birthdate")) {
      criteria.setFieldName(BIRTHDATE);
      fieldName = BIRTHDATE;
    }
    StrBuilder strb = new StrBuilder();
    // Provider criteria skip the description lookup, because their values are Provider objects,
    // arrays or ids rather than form values.
    if (!StringUtils.equals(fieldName, PROVIDER)) {
      //对特定的显示类型，取得其显示内容的描述。
      int displayType = criteria.getDisplayType();
      // Only these display types are replaced by a description; all others keep their value as
      // given.
      if (displayType == 2 ||
          displayType == 15 ||
          displayType == 21 ||
          displayType == 1) {
        Object value = criteria.getValue();
        // The key is "formName:value"; for example form "frm" with value "F" gives "frm:F". A
        // missing key falls back to the value's toString, so after this step the value is always a
        // String.
        value = frmDesc.getProperty(strb.append(criteria.getFormName()).append(":").
                                    append(value).toString(), value.toString());

        criteria.setValue(value);
      }
      // Cleared so the branches below build their field paths from an empty builder; otherwise
      // "p.facilityStateCode" would be appended after the description key text.
      strb.clear();
    }

    if (StringUtils.equals(fieldName, PROVIDER)) {
      // Registers alias p for the provider property; every provider, state and facility branch
      // compares against a p.* path.
      addAliasUnique(query, PROVIDER, "p");
      // A Provider value is reduced to its id, so EQ and NE compare provider ids rather than whole
      // objects.
      if (criteria.getValue() instanceof Provider) {
        fieldName = "p.id";
        criteria.setValue(((Provider) criteria.getValue()).getId());
      }
      else if (criteria.getValue() instanceof Object[]) {
        fieldName = "p.id";
        // An array value is treated as carrying the id in its third element (index 2).
        criteria.setValue( ( (Object[]) criteria.getValue())[2]);
      }else{
        // Any other value is taken as already being a provider id and is left unchanged.
        fieldName = "p.id";
      }
    }
    else if (StringUtils.equals(fieldName, STATECODE)) {
      addAliasUnique(query, PROVIDER, "p");
      if (criteria.getValue() instanceof Provider) {
        // A Provider value is replaced by its facility state code; any other value is assumed to
        // already be a state code.
        fieldName = strb.append("p.").append("facilityStateCode").toString();
        criteria.setValue( ( (Provider) criteria.getValue()).
                          getFacilityStateCode());
      }
      else {
        fieldName = strb.append("p.").append("facilityStateCode").toString();
      }
    }
    else if (StringUtils.equals(fieldName, FACID)) {
      addAliasUnique(query, PROVIDER, "p");
      if (criteria.getValue() instanceof Provider) {
        // Same pattern as the state branch, but the value becomes the provider's facility id.
        fieldName = strb.append("p.").append("facilityId").toString();
        criteria.setValue( ( (Provider) criteria.getValue()).
                          getFacilityId());
      }
      else {
        fieldName = strb.append("p.").append("facilityId").toString();
      }
    }

    else if (fieldName.equals(BIRTHDATE)) {
      String bDay = "";
      Date bday = null;
      if (criteria.getValue() instanceof String) {

        //字符串形式的值，先由BirthdateUtil计算出生日，再转为时间。
        BirthdateUtil bdu = new BirthdateUtil();
        // A String value is first passed through BirthdateUtil.calcBirthDate, and the string it
        // returns is what gets parsed.
        bDay = bdu.calcBirthDate(criteria.getValue().toString());
        bday = parseDate(bDay);
      }
      else {
        //其他形式的值直接转为时间。
        bday = parseDate(criteria.getValue());
      }
      //如果生日没有值，不加该条件。
      if (bday == null) {
        // When no date results, no restriction is added at all, so the query matches without
        // regard to birth date instead of failing.
        return;
      }
      else {
        // The criterion now carries a Date, so getCriterion compares a date value rather than the
        // raw input.
        criteria.setValue(bday);
      }
    }

    strb.clear();
    // getCriterion gets the rewritten local name (for example p.id), while the criterion itself
    // still holds its original field name.
    query.add(new Criterion[] {super.getCriterion(criteria,fieldName)});
  }

  //若查询尚未按姓、名排序，则补充默认的升序排序
  protected void postConfigure(CriteriaQuery query) {
    // Scans every existing order, so a caller's own sort on either name is never duplicated or
    // overridden.
    boolean isLastNameAdded = false;
    boolean isFirstNameAdded = false;
    Iterator<Order> it = query.getOrders().iterator();
    while (it.hasNext()) {
      Order or = it.next();
      if (StringUtils.equals(or.getField(), LASTNAME)) {
        isLastNameAdded = true;
      }
      if (StringUtils.equals(or.getField(), FIRSTNAME)) {
        isFirstNameAdded = true;
      }
    }
    // Last name is added before first name, so with no orders the sort is lastName asc, then
    // firstName asc; with only firstName desc present it becomes firstName desc, then lastName
    // asc.
    if (!isLastNameAdded) {
      query.add(new Order[] {Order.asc(LASTNAME)});
    }
    if (!isFirstNameAdded) {
      query.add(new Order[] {Order.asc(FIRSTNAME)});
    }

  }


  //--------------------------------------------------------------------
  //各具体查询方法

  public IQuery residentMatchCriteria9(Patient newRes) throws SearchException {

  // Matches on SSN, birth date, gender, birth date submit code and facility state, excluding the
  // patient's own record.
  SearchCriteria criSSN = new SearchCriteria();
   criSSN.setFieldName(SSN);
   criSSN.setValue(newRes.getSocialSecurityNumber());
   criSSN.setOp(Operator.EQ);

  // Same Birthday
  SearchCriteria criBirthday = new SearchCriteria();
  criBirthday.setFieldName(BIRTHDATE);
  criBirthday.setValue(newRes.getBirthDate());
  criBirthday.setOp(Operator.EQ);

  // Same State
  SearchCriteria criState = new SearchCriteria();
  criState.setFieldName(STATECODE);
  // Needs newRes.getProvider() to be non-null; only the state code string is passed, so
  // populateQuery takes its non-Provider path.
  criState.setValue(newRes.getProvider().getFacilityStateCode());
  criState.setOp(Operator.EQ);

  // Same Gender
  SearchCriteria criGender = new SearchCriteria();
  criGender.setFieldName(GENDER);
  criGender.setValue(newRes.getGenderCode());
  criGender.setOp(Operator.EQ);

   // Same submitCode
  SearchCriteria criSubCod = new SearchCriteria();
  criSubCod.setFieldName("birthSubmitCode");
  criSubCod.setValue(newRes.getBirthDateSubmitCode());
  criSubCod.setOp(Operator.EQ);

  SearchCriteria cri = new SearchCriteria();
  cri.setFieldName("id");
  cri.setValue(newRes.getId());
  // NE on id keeps the patient's own row out of its matches.
  cri.setOp(Operator.NE);

  return buildQuery(new SearchCriteria[] {criSSN, criBirthday,
                    criGender, criSubCod,criState, cri});
}


/**
 * Like residentMatchCriteria9 but without SSN: birth date, gender, submit code and state must
 * match, and the patient's own id is excluded.
 */
public IQuery residentMatchCriteria3(Patient newRes) throws
      SearchException {

    // Same Birthday
   SearchCriteria criBirthday = new SearchCriteria();
   criBirthday.setFieldName(BIRTHDATE);
   criBirthday.setValue(newRes.getBirthDate());
   criBirthday.setOp(Operator.EQ);

   // Same State
   SearchCriteria criState = new SearchCriteria();
   criState.setFieldName(STATECODE);
   criState.setValue(newRes.getProvider().getFacilityStateCode());
   criState.setOp(Operator.EQ);

    // Same submitCode
  SearchCriteria criSubCod = new SearchCriteria();
  criSubCod.setFieldName("birthSubmitCode");
  criSubCod.setValue(newRes.getBirthDateSubmitCode());
  criSubCod.setOp(Operator.EQ);


   // Same Gender
   SearchCriteria criGender = new SearchCriteria();
   criGender.setFieldName(GENDER);
   criGender.setValue(newRes.getGenderCode());
   criGender.setOp(Operator.EQ);

   SearchCriteria cri = new SearchCriteria();
   cri.setFieldName("id");
   cri.setValue(newRes.getId());
   cri.setOp(Operator.NE);

   return buildQuery(new SearchCriteria[] {criBirthday,
                     criGender, criSubCod,criState,cri});

 }
/**
 * Finds other records with the same SSN, birth date, state, gender and birth date submit code.
 * @param newRes Patient
 * @return IQuery
 * @throws SearchException
 */
public IQuery residentMatchCriteria4(Patient newRes) throws SearchException {

	 // Builds the same six restrictions, in the same order, as residentMatchCriteria9.
	 SearchCriteria criSSN = new SearchCriteria();
	 criSSN.setFieldName(SSN);
	 criSSN.setValue(newRes.getSocialSecurityNumber());
	 criSSN.setOp(Operator.EQ);
	 
   // Same Birthday
  SearchCriteria criBirthday = new SearchCriteria();
  criBirthday.setFieldName(BIRTHDATE);
  criBirthday.setValue(newRes.getBirthDate());
  criBirthday.setOp(Operator.EQ);

  // Same State
  SearchCriteria criState = new SearchCriteria();
  criState.setFieldName(STATECODE);
  criState.setValue(newRes.getProvider().getFacilityStateCode());
  criState.setOp(Operator.EQ);

  // Same Gender
  SearchCriteria criGender = new SearchCriteria();
  criGender.setFieldName(GENDER);
  criGender.setValue(newRes.getGenderCode());
  criGender.setOp(Operator.EQ);
   // Same submitCode
  SearchCriteria criSubCod = new SearchCriteria();
  criSubCod.setFieldName("birthSubmitCode");
  criSubCod.setValue(newRes.getBirthDateSubmitCode());
  criSubCod.setOp(Operator.EQ);

  SearchCriteria cri = new SearchCriteria();
  cri.setFieldName("id");
  cri.setValue(newRes.getId());
  cri.setOp(Operator.NE);

  return buildQuery(new SearchCriteria[] {criSSN,criBirthday,
                    criGender, criSubCod,criState, cri});
}
  /**
   * Looser match on SSN, gender and state only, excluding the patient's own id; birth date plays
   * no part.
   */
  public IQuery residentMatchCriteria5(Patient newRes) throws
      SearchException {
  // Same SSN
    SearchCriteria criSSN = new SearchCriteria();
    criSSN.setFieldName(SSN);
    criSSN.setValue(newRes.getSocialSecurityNumber());
    criSSN.setOp(Operator.EQ);

  // Same State
  SearchCriteria criState = new SearchCriteria();
  criState.setFieldName(STATECODE);
  criState.setValue(newRes.getProvider().getFacilityStateCode());
  criState.setOp(Operator.EQ);

  // Same Gender
  SearchCriteria criGender = new SearchCriteria();
  criGender.setFieldName(GENDER);
  criGender.setValue(newRes.getGenderCode());
  criGender.setOp(Operator.EQ);

  SearchCriteria cri = new SearchCriteria();
  cri.setFieldName("id");
  cri.setValue(newRes.getId());
  cri.setOp(Operator.NE);

  return buildQuery(new SearchCriteria[] {criSSN,
                    criGender,criState, cri});
}



/**
 * Finds other records at the same provider with the same gender; the Provider value is reduced to
 * p.id equality in populateQuery.
 */
public IQuery residentMatchCriteria6(Patient newRes) throws
      SearchException {
  // Same facility
  SearchCriteria criFac = new SearchCriteria();
  criFac.setFieldName(PROVIDER);
  criFac.setValue(newRes.getProvider());
  criFac.setOp(Operator.EQ);

  // Same Gender
  SearchCriteria criGender = new SearchCriteria();
  criGender.setFieldName(GENDER);
  criGender.setValue(newRes.getGenderCode());
  criGender.setOp(Operator.EQ);

  SearchCriteria cri = new SearchCriteria();
  cri.setFieldName("id");
  cri.setValue(newRes.getId());
  cri.setOp(Operator.NE);

  return buildQuery(new SearchCriteria[] {  criFac,
                    criGender, cri});
}

/**
 * Matches SSN, birth date, submit code and state, but not gender, excluding the patient's own id.
 */
public IQuery residentMatchCriteria10(Patient newRes) throws SearchException {

  //Same SSN
	 SearchCriteria criSSN = new SearchCriteria();
	 criSSN.setFieldName(SSN);
	 criSSN.setValue(newRes.getSocialSecurityNumber());
	 criSSN.setOp(Operator.EQ);

   // Same Birthday
  SearchCriteria criBirthday = new SearchCriteria();
  criBirthday.setFieldName(BIRTHDATE);
  criBirthday.setValue(newRes.getBirthDate());
  criBirthday.setOp(Operator.EQ);

  // Same State
  SearchCriteria criState = new SearchCriteria();
  criState.setFieldName(STATECODE);
  criState.setValue(newRes.getProvider().getFacilityStateCode());
  criState.setOp(Operator.EQ);

   // Same submitCode
  SearchCriteria criSubCod = new SearchCriteria();
  criSubCod.setFieldName("birthSubmitCode");
  criSubCod.setValue(newRes.getBirthDateSubmitCode());
  criSubCod.setOp(Operator.EQ);

  SearchCriteria cri = new SearchCriteria();
  cri.setFieldName("id");
  cri.setValue(newRes.getId());
  cri.setOp(Operator.NE);

  return buildQuery(new SearchCriteria[] {criSSN,criBirthday,
                    criSubCod,criState, cri});
}
  /**
   * Like residentMatchCriteria9 except that the exact provider replaces the state comparison.
   */
  public IQuery residentMatchCriteria1(Patient newRes) throws
      SearchException {

  //Same SSN
	 SearchCriteria criSSN = new SearchCriteria();
	 criSSN.setFieldName(SSN);
	 criSSN.setValue(newRes.getSocialSecurityNumber());
	 criSSN.setOp(Operator.EQ);

   // Same Birthday
  SearchCriteria criBirthday = new SearchCriteria();
  criBirthday.setFieldName(BIRTHDATE);
  criBirthday.setValue(newRes.getBirthDate());
  criBirthday.setOp(Operator.EQ);

  // Same provider
  SearchCriteria criState = new SearchCriteria();
  // Despite the variable name criState, this criterion compares the provider, through the PROVIDER
  // branch of populateQuery.
  criState.setFieldName(PROVIDER);
  criState.setValue(newRes.getProvider());
  criState.setOp(Operator.EQ);

  // Same Gender
  SearchCriteria criGender = new SearchCriteria();
  criGender.setFieldName(GENDER);
  criGender.setValue(newRes.getGenderCode());
  criGender.setOp(Operator.EQ);

  // Same submitCode
 SearchCriteria criSubCod = new SearchCriteria();
 criSubCod.setFieldName("birthSubmitCode");
 criSubCod.setValue(newRes.getBirthDateSubmitCode());
 criSubCod.setOp(Operator.EQ);

  SearchCriteria cri = new SearchCriteria();
  cri.setFieldName("id");
  cri.setValue(newRes.getId());
  cri.setOp(Operator.NE);

  return buildQuery(new SearchCriteria[] {criSSN,criBirthday,
                    criState, criGender, criSubCod,cri});
}
  /**
   * Matches SSN, exact provider and gender, excluding the patient's own id.
   */
  public IQuery residentMatchCriteria11(Patient newRes) throws
      SearchException {

  //Same SSN
	 SearchCriteria criSSN = new SearchCriteria();
	 criSSN.setFieldName(SSN);
	 criSSN.setValue(newRes.getSocialSecurityNumber());
	 criSSN.setOp(Operator.EQ);


  // Same provider
  SearchCriteria criState = new SearchCriteria();
  criState.setFieldName(PROVIDER);
  criState.setValue(newRes.getProvider());
  criState.setOp(Operator.EQ);

  // Same Gender
  SearchCriteria criGender = new SearchCriteria();
  criGender.setFieldName(GENDER);
  criGender.setValue(newRes.getGenderCode());
  criGender.setOp(Operator.EQ);

  SearchCriteria cri = new SearchCriteria();
  cri.setFieldName("id");
  cri.setValue(newRes.getId());
  cri.setOp(Operator.NE);

  return buildQuery(new SearchCriteria[] {criSSN,
                    criState, criGender, cri});
}

/**
 * Looks for a record at the same provider whose id equals this patient's uniqueId, other than the
 * patient itself.
 */
public IQuery residentMatchUniqueId1(Patient newRes) throws SearchException {
  SearchCriteria xmlCri = new SearchCriteria();
  xmlCri.setFieldName("id");
  xmlCri.setValue(newRes.getUniqueId());
  xmlCri.setOp(Operator.EQ);

  SearchCriteria cri = new SearchCriteria();
  cri.setFieldName("id");
  cri.setValue(newRes.getId());
  cri.setOp(Operator.NE);

  SearchCriteria et = new SearchCriteria();
  et.setFieldName("provider");
  et.setValue(newRes.getProvider());
  et.setOp(Operator.EQ);

  return buildQuery(new SearchCriteria[] {xmlCri, cri, et});
}

/**
 * The reverse lookup: records at the same provider whose uniqueId equals this patient's id. The
 * patient's own row is not excluded here.
 */
public IQuery residentMatchUniqueId2(Patient newRes) throws SearchException {
  SearchCriteria xmlCri = new SearchCriteria();
  xmlCri.setFieldName("uniqueId");
  xmlCri.setValue(newRes.getId());
  xmlCri.setOp(Operator.EQ);

  SearchCriteria et = new SearchCriteria();
  et.setFieldName("provider");
  et.setValue(newRes.getProvider());
  et.setOp(Operator.EQ);

  return buildQuery(new SearchCriteria[] {xmlCri, et});
}

/**
 * Finds other records at the same provider that share this patient's uniqueId, excluding the
 * patient's own id.
 */
public IQuery residentMatchUniqueId3(Patient newRes) throws SearchException {
  SearchCriteria xmlCri = new SearchCriteria();
  xmlCri.setFieldName("uniqueId");
  xmlCri.setValue(newRes.getUniqueId());
  xmlCri.setOp(Operator.EQ);

  SearchCriteria cri = new SearchCriteria();
  cri.setFieldName("id");
  cri.setValue(newRes.getId());
  cri.setOp(Operator.NE);

  SearchCriteria et = new SearchCriteria();
  et.setFieldName("provider");
  et.setValue(newRes.getProvider());
  et.setOp(Operator.EQ);

  return buildQuery(new SearchCriteria[] {xmlCri, cri, et});
}

/**
 * Same as residentMatchUniqueId1 but without the NE id check, so the patient itself can match when
 * its id equals its uniqueId.
 */
public IQuery residentMatchUniqueId4(Patient newRes) throws SearchException {
  SearchCriteria xmlCri = new SearchCriteria();
  xmlCri.setFieldName("id");
  xmlCri.setValue(newRes.getUniqueId());
  xmlCri.setOp(Operator.EQ);

  SearchCriteria et = new SearchCriteria();
  et.setFieldName("provider");
  et.setValue(newRes.getProvider());
  et.setOp(Operator.EQ);

  return buildQuery(new SearchCriteria[] {xmlCri, et});
}

/**
* 查找同一患者在其他机构的记录。
*  查找条件：birthDate、race、gender、ethnicity 相同，provider 不同，id 相同。
* @param newRes Patient
* @return IQuery
* @throws SearchException
*/
  public IQuery residentMatchedFacilityChanged(Patient newRes) throws SearchException {
    SearchCriteria criBirthday = new SearchCriteria();
    criBirthday.setFieldName(BIRTHDATE);
    criBirthday.setValue(newRes.getBirthDate());
    criBirthday.setOp(Operator.EQ);

	SearchCriteria criRace = new SearchCriteria();
    criRace.setFieldName(RACE);
    criRace.setValue(newRes.getRaceCode());
    criRace.setOp(Operator.EQ);

    SearchCriteria criGender = new SearchCriteria();
    criGender.setFieldName(GENDER);
    criGender.setValue(newRes.getGenderCode());
    criGender.setOp(Operator.EQ);
    
   

    // NE goes through the PROVIDER branch, so it becomes p.id not equal to this provider's id.
    SearchCriteria criFac = new SearchCriteria();
    criFac.setFieldName(PROVIDER);
    criFac.setValue(newRes.getProvider());
    criFac.setOp(Operator.NE);

    SearchCriteria criEth = new SearchCriteria();
    criEth.setFieldName(ETHNICITY);
    criEth.setValue(newRes.getEthnicityCode());
    criEth.setOp(Operator.EQ);

    SearchCriteria cri = new SearchCriteria();
    cri.setFieldName("id");
    cri.setValue(newRes.getId());
    // Unlike the other match methods, id is compared with EQ here.
    cri.setOp(Operator.EQ);

    return buildQuery(new SearchCriteria[] {criBirthday,criRace,
                      criGender, criFac,criEth,cri});
  }    
}
