package com.eldano.hospice.search.engine;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.search.util.AbstractQueryBuilder;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.search.util.SearchException;

/**
 * Builds patient queries, including the resident matching queries.
 */
public class PatientQueryBuilderEnhanced extends AbstractQueryBuilder {

	/**
	 * provider
	 */
	public static final String PROVIDER = "provider";

	/**
	 * stateCode
	 */
	public static final String STATECODE = "stateCode";

	/**
	 * facId
	 */
	public static final String FACID = "facId";

	/**
	 * genderCode
	 */
	public static final String GENDER = "genderCode";

	/**
	 * raceCode
	 */
	public static final String RACE = "raceCode";

	/**
	 * ethnicityCode
	 */
	public static final String ETHNICITY = "ethnicityCode";

	/**
	 * patientCode
	 */
	public static final String PATIENTCODE = "patientCode";

	/**
	 * birthDate
	 */
	public static final String BIRTHDATE = "birthDate";

	/**
	 * firstName
	 */
	public static final String FIRSTNAME = "firstName";

	/**
	 * lastName
	 */
	public static final String LASTNAME = "lastName";

	/**
	 * socialSecurityNumber
	 */
	public static final String SSN = "socialSecurityNumber";


	/**
	 * Stays null until setDescriptions is called. populateQuery reads it for display types 1, 2,
	 * 15 and 21.
	 */
	private Properties frmDesc = null;

	public PatientQueryBuilderEnhanced() {}

	/**
	 * initiativeCd is not used.
	 */
	public PatientQueryBuilderEnhanced(final String initiativeCd) {}

	/**
	 * Sets the descriptions of the form elements.
	 * @param desc Form Element Descriptions
	 */
	public void setDescriptions(final Properties desc) {
		this.frmDesc = desc;
	}

	/**
	 * Populate a query.
	 */
	@Override
	protected void populateQuery(final CriteriaQuery query,
			final SearchCriteria criteria) throws SearchException {
		// The birthdate rename below updates this too, so every comparison in this method uses
		// the renamed field name.
		String name = criteria.getFieldName();

		// The UI uses birthdate, the criteria field name is birthDate.
		if (StringUtils.equals(name, "birthdate")) {
			criteria.setFieldName(PatientQueryBuilderEnhanced.BIRTHDATE);
			name = PatientQueryBuilderEnhanced.BIRTHDATE;
		}

		// One builder is reused for the display-type lookup and the alias paths, so it is cleared
		// after each use. Otherwise the text would run together, e.g. "pat:2p.stateCode".
		StrBuilder sb = new StrBuilder();

		if (! StringUtils.equals(name, PatientQueryBuilderEnhanced.PROVIDER)) {
			int dt = criteria.getDisplayType();

			// Replace the value of these display types by its form description, if any
			if (dt == 2 || dt == 15 ||
					dt == 21	|| dt == 1) {
				Object val = criteria.getValue();

				// Key is "formName:value", e.g. form "pat" with value 2 looks up "pat:2". When no
				// description exists the value's own string is kept. frmDesc must be set through
				// setDescriptions first, and the value must be non-null.
				val =  this.frmDesc.getProperty(sb.append(criteria.getFormName()).append(":")
						.append(val).toString(), val.toString());
				criteria.setValue(val);
			}

			sb.clear();
		}

		if (StringUtils.equals(name, PatientQueryBuilderEnhanced.PROVIDER)) {
			// Provider, state code and facility ID criteria all go through the provider
			// association under the alias "p".
			addAliasUnique(query, "provider", "p");
			if (criteria.getValue() instanceof Provider) {
				name = "p.id";
				criteria.setValue(((Provider) criteria.getValue()).getId());
			}
			else if (criteria.getValue() instanceof Object[]) {
				name = "p.id";
				// An array value carries the provider id at index 2, so it needs at least three
				// elements.
				criteria.setValue(((Object[]) criteria.getValue())[2]);
			}
			else {
				// Any other value, such as a bare id, is compared to p.id unchanged.
				name = "p.id";
			}
		} else if (StringUtils.equals(name, PatientQueryBuilderEnhanced.STATECODE)) {
			addAliasUnique(query, "provider", "p");
			//The value is either a provider or a state code
			if (criteria.getValue() instanceof Provider) {
				name = sb.append("p.")
				.append("facilityStateCode").toString();
				criteria.setValue(((Provider) criteria.getValue()).getFacilityStateCode());
			}
			else {
				name = sb.append("p.")
				.append("facilityStateCode").toString();
			}
		} else if (StringUtils.equals(name, PatientQueryBuilderEnhanced.FACID)) {
			addAliasUnique(query, "provider", "p");
			//The value is either a provider or a facility ID
			if (criteria.getValue() instanceof Provider) {
				name = sb.append("p.")
				.append("facilityId").toString();
				criteria.setValue(((Provider) criteria.getValue()).getFacilityId());
			}
			else {
				name = sb.append("p.")
				.append("facilityId").toString();
			}
		} else if (name.equals(PatientQueryBuilderEnhanced.BIRTHDATE)) {
			String strBirthDate = "";
			Date dtBirth = null;

			if (criteria.getValue() instanceof String) {
				//Use BirthDate utility to convert an age format into a BirthDate
				BirthdateUtil bdayUtil = new BirthdateUtil();
				// A String value is taken as an age format and turned into a birth date before
				// parsing.
				strBirthDate = bdayUtil.calcBirthDate(criteria.getValue().toString());
				dtBirth = this.parseDate(strBirthDate);
			}
			else {
				dtBirth =  this.parseDate(criteria.getValue());
			}

			// Make sure we get a valid date
			if (dtBirth != null) {
				criteria.setValue(dtBirth);
			}
			else {
				// A value that gives no date adds no birth date criterion at all, so the search is
				// not narrowed by birth date.
				return;
			}
		}

		sb.clear();
		// Uses the mapped name, e.g. "p.facId", rather than the field name stored in the criteria.
		query.add(super.getCriterion(criteria, name));
	}

	/**
	 * Post Configure a query.
	 * Orders by last and first name unless already ordered so.
	 */
	@Override
	protected void postConfigure(final CriteriaQuery query) {
		// Orders already on the query keep their place and direction. Missing name orders are
		// appended after them, ascending.
		boolean lnameOrder = false;
		boolean fnameOrder = false;

		// Go through the orders to decide if last and first orders are already
		// added.
		for( final Iterator it = query.getOrders().iterator(); it.hasNext();) {
			final Order order = (Order) it.next();

			if (StringUtils.equals(order.getField(),
					PatientQueryBuilderEnhanced.LASTNAME)) {
				lnameOrder = true;
			}

			if (StringUtils.equals(order.getField(),
					PatientQueryBuilderEnhanced.FIRSTNAME)) {
				fnameOrder = true;
			}
		}

		// Add a primary order if it hasn't been added yet.
		if (! lnameOrder) {
			query.add(Order.asc(PatientQueryBuilderEnhanced.LASTNAME));
		}

		// Add a secondary order if it hasn't been added yet.
		if (! fnameOrder) {
			query.add(Order.asc(PatientQueryBuilderEnhanced.FIRSTNAME));
		}
	}

	/**
	 * Matches other patients with the same SSN, birth date, gender, facility state code, birth
	 * submit code and facility ID. The id NE criterion leaves out the patient itself. newRes must
	 * have a provider.
	 */
	public IQuery residentMatchCriteria9Enhanced(final Patient newRes)
	throws SearchException {
		// Add the equality search criteria to the query.

			//ssn critera
		SearchCriteria crit1 = new SearchCriteria();
		crit1.setFieldName(PatientQueryBuilderEnhanced.SSN);
		crit1.setValue(newRes.getSocialSecurityNumber());
		crit1.setOp(Operator.EQ);

			//bdate criteria
		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName(PatientQueryBuilderEnhanced.BIRTHDATE);
		crit2.setValue(newRes.getBirthDate());
		crit2.setOp(Operator.EQ);

			//stateCode criteria
		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName(PatientQueryBuilderEnhanced.STATECODE);
		// A plain state code value makes populateQuery map this criterion to p.stateCode.
		crit3.setValue(newRes.getProvider().getFacilityStateCode());
		crit3.setOp(Operator.EQ);

			//genderCode criteria
		SearchCriteria crit4 = new SearchCriteria();
		crit4.setFieldName(PatientQueryBuilderEnhanced.GENDER);
		crit4.setValue(newRes.getGenderCode());
		crit4.setOp(Operator.EQ);

			//birthSubmmitCode criteria
		SearchCriteria crit5 = new SearchCriteria();
		// This field name has no constant, so populateQuery passes it through unmapped.
		crit5.setFieldName("birthSubmitCode");
		crit5.setValue(newRes.getBirthDateSubmitCode());
		crit5.setOp(Operator.EQ);

			//facId criteria
		SearchCriteria crit6 = new SearchCriteria();
		crit6.setFieldName(PatientQueryBuilderEnhanced.FACID);
		crit6.setValue(newRes.getProvider().getFacilityId());
		crit6.setOp(Operator.EQ);


		SearchCriteria crit7 = new SearchCriteria();
		crit7.setFieldName("id");
		crit7.setValue(newRes.getId());
		crit7.setOp(Operator.NE);
		//build the query using the search criteria
		return this.buildQuery(crit1, crit2, crit4, crit3, crit5, crit6, crit7);
	}




    /**
     * Same as residentMatchCriteria9Enhanced without the SSN criterion.
     */
    public IQuery residentMatchCriteria3Enhanced(final Patient newRes)
	throws SearchException {
		// Add the equality search criteria to the query.

			//bdate criteria
		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName(PatientQueryBuilderEnhanced.BIRTHDATE);
		crit2.setValue(newRes.getBirthDate());
		crit2.setOp(Operator.EQ);

			//stateCode criteria
		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName(PatientQueryBuilderEnhanced.STATECODE);
		crit3.setValue(newRes.getProvider().getFacilityStateCode());
		crit3.setOp(Operator.EQ);

			//genderCode criteria
		SearchCriteria crit4 = new SearchCriteria();
		crit4.setFieldName(PatientQueryBuilderEnhanced.GENDER);
		crit4.setValue(newRes.getGenderCode());
		crit4.setOp(Operator.EQ);

			//birthSubmmitCode criteria
		SearchCriteria crit5 = new SearchCriteria();
		crit5.setFieldName("birthSubmitCode");
		crit5.setValue(newRes.getBirthDateSubmitCode());
		crit5.setOp(Operator.EQ);

			//facId criteria
		SearchCriteria crit6 = new SearchCriteria();
		crit6.setFieldName(PatientQueryBuilderEnhanced.FACID);
		crit6.setValue(newRes.getProvider().getFacilityId());
		crit6.setOp(Operator.EQ);


		SearchCriteria crit7 = new SearchCriteria();
		crit7.setFieldName("id");
		crit7.setValue(newRes.getId());
		crit7.setOp(Operator.NE);
		//build the query using the search criteria
		return this.buildQuery(crit2, crit4, crit3, crit5, crit6, crit7);
	}

 /**
  * Builds the same criteria, in the same order, as residentMatchCriteria9Enhanced.
  */
 public IQuery residentMatchCriteria4Enhanced(final Patient newRes)
     throws SearchException {
        // Add the equality search criteria to the query.

            //ssn critera
        SearchCriteria crit1 = new SearchCriteria();
        crit1.setFieldName(PatientQueryBuilderEnhanced.SSN);
        crit1.setValue(newRes.getSocialSecurityNumber());
        crit1.setOp(Operator.EQ);

            //bdate criteria
        SearchCriteria crit2 = new SearchCriteria();
        crit2.setFieldName(PatientQueryBuilderEnhanced.BIRTHDATE);
        crit2.setValue(newRes.getBirthDate());
        crit2.setOp(Operator.EQ);

            //stateCode criteria
        SearchCriteria crit3 = new SearchCriteria();
        crit3.setFieldName(PatientQueryBuilderEnhanced.STATECODE);
        crit3.setValue(newRes.getProvider().getFacilityStateCode());
        crit3.setOp(Operator.EQ);

            //genderCode criteria
        SearchCriteria crit4 = new SearchCriteria();
        crit4.setFieldName(PatientQueryBuilderEnhanced.GENDER);
        crit4.setValue(newRes.getGenderCode());
        crit4.setOp(Operator.EQ);

            //birthSubmmitCode criteria
        SearchCriteria crit5 = new SearchCriteria();
        crit5.setFieldName("birthSubmitCode");
        crit5.setValue(newRes.getBirthDateSubmitCode());
        crit5.setOp(Operator.EQ);

            //facId criteria
        SearchCriteria crit6 = new SearchCriteria();
        crit6.setFieldName(PatientQueryBuilderEnhanced.FACID);
        crit6.setValue(newRes.getProvider().getFacilityId());
        crit6.setOp(Operator.EQ);


        SearchCriteria crit7 = new SearchCriteria();
        crit7.setFieldName("id");
        crit7.setValue(newRes.getId());
        crit7.setOp(Operator.NE);
        //build the query using the search criteria
        return this.buildQuery(crit1, crit2, crit4, crit3, crit5, crit6, crit7);
    }

 /**
  * Matches on SSN, gender, facility state code and facility ID, with no birth date or birth submit
  * code. The patient itself is left out.
  */
 public IQuery residentMatchCriteria5Enhanced(final Patient newRes)
 throws SearchException {
		// Add the equality search criteria to the query.

			//ssn critera
		SearchCriteria crit0 = new SearchCriteria();
		crit0.setFieldName(PatientQueryBuilderEnhanced.SSN);
		crit0.setValue(newRes.getSocialSecurityNumber());
		crit0.setOp(Operator.EQ);

			//stateCode criteria
		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName(PatientQueryBuilderEnhanced.STATECODE);
		crit3.setValue(newRes.getProvider().getFacilityStateCode());
		crit3.setOp(Operator.EQ);

			//genderCode criteria
		SearchCriteria crit4 = new SearchCriteria();
		crit4.setFieldName(PatientQueryBuilderEnhanced.GENDER);
		crit4.setValue(newRes.getGenderCode());
		crit4.setOp(Operator.EQ);


			//facId criteria
		SearchCriteria crit6 = new SearchCriteria();
		crit6.setFieldName(PatientQueryBuilderEnhanced.FACID);
		crit6.setValue(newRes.getProvider().getFacilityId());
		crit6.setOp(Operator.EQ);


		SearchCriteria crit7 = new SearchCriteria();
		crit7.setFieldName("id");
		crit7.setValue(newRes.getId());
		crit7.setOp(Operator.NE);
		//build the query using the search criteria
		return this.buildQuery(crit0, crit4, crit3 ,  crit6, crit7);
	}

    /**
     * Matches other patients of the same provider and gender. The Provider value is mapped to p.id
     * in populateQuery.
     */
    public IQuery residentMatchCriteria6Enhanced(final Patient newRes)
	throws SearchException {
		// Add the equality search criteria to the query.

		SearchCriteria crit0 = new SearchCriteria();
		crit0.setFieldName(PatientQueryBuilderEnhanced.PROVIDER);
		crit0.setValue(newRes.getProvider());
		crit0.setOp(Operator.EQ);

		SearchCriteria crit1 = new SearchCriteria();
		crit1.setFieldName(PatientQueryBuilderEnhanced.GENDER);
		crit1.setValue(newRes.getGenderCode());
		crit1.setOp(Operator.EQ);


		SearchCriteria crit7 = new SearchCriteria();
		crit7.setFieldName("id");
		crit7.setValue(newRes.getId());
		crit7.setOp(Operator.NE);
		//build the query using the search criteria
		return this.buildQuery(crit0, crit1, crit7);
	}

    /**
     * Same as residentMatchCriteria9Enhanced without the gender criterion.
     */
    public IQuery residentMatchCriteria10Enhanced(final Patient newRes)
	throws SearchException {
		// Add the equality search criteria to the query.

			//ssn critera
		SearchCriteria crit1 = new SearchCriteria();
		crit1.setFieldName(PatientQueryBuilderEnhanced.SSN);
		crit1.setValue(newRes.getSocialSecurityNumber());
		crit1.setOp(Operator.EQ);

			//bdate criteria
		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName(PatientQueryBuilderEnhanced.BIRTHDATE);
		crit2.setValue(newRes.getBirthDate());
		crit2.setOp(Operator.EQ);

			//stateCode criteria
		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName(PatientQueryBuilderEnhanced.STATECODE);
		crit3.setValue(newRes.getProvider().getFacilityStateCode());
		crit3.setOp(Operator.EQ);

			//birthSubmmitCode criteria
		SearchCriteria crit5 = new SearchCriteria();
		crit5.setFieldName("birthSubmitCode");
		crit5.setValue(newRes.getBirthDateSubmitCode());
		crit5.setOp(Operator.EQ);

			//facId criteria
		SearchCriteria crit6 = new SearchCriteria();
		crit6.setFieldName(PatientQueryBuilderEnhanced.FACID);
		crit6.setValue(newRes.getProvider().getFacilityId());
		crit6.setOp(Operator.EQ);


		SearchCriteria crit7 = new SearchCriteria();
		crit7.setFieldName("id");
		crit7.setValue(newRes.getId());
		crit7.setOp(Operator.NE);
		//build the query using the search criteria
		return this.buildQuery(crit1, crit2, crit3, crit5, crit6, crit7);
	}

    /**
     * Matches on SSN, birth date, the same provider, birth submit code and gender, leaving out the
     * patient itself.
     */
    public IQuery residentMatchCriteria1Enhanced(final Patient newRes)
	throws SearchException {
		// Add the equality search criteria to the query.

			//ssn critera
		SearchCriteria crit1 = new SearchCriteria();
		crit1.setFieldName(PatientQueryBuilderEnhanced.SSN);
		crit1.setValue(newRes.getSocialSecurityNumber());
		crit1.setOp(Operator.EQ);

			//bdate criteria
		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName(PatientQueryBuilderEnhanced.BIRTHDATE);
		crit2.setValue(newRes.getBirthDate());
		crit2.setOp(Operator.EQ);

			//provider criteria
		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName(PatientQueryBuilderEnhanced.PROVIDER);
		crit3.setValue(newRes.getProvider());
		crit3.setOp(Operator.EQ);

		//genderCode criteria
		SearchCriteria crit5 = new SearchCriteria();
		crit5.setFieldName(PatientQueryBuilderEnhanced.GENDER);
		crit5.setValue(newRes.getGenderCode());
		crit5.setOp(Operator.EQ);

			//birthSubmmitCode criteria
		SearchCriteria crit6 = new SearchCriteria();
		crit6.setFieldName("birthSubmitCode");
		crit6.setValue(newRes.getBirthDateSubmitCode());
		crit6.setOp(Operator.EQ);



		SearchCriteria crit7 = new SearchCriteria();
		crit7.setFieldName("id");
		crit7.setValue(newRes.getId());
		crit7.setOp(Operator.NE);
		//build the query using the search criteria
		return this.buildQuery(crit1, crit2, crit3, crit6, crit5, crit7);
	}

    /**
     * Matches on SSN, the same provider and gender, leaving out the patient itself.
     */
    public IQuery residentMatchCriteria11Enhanced(final Patient newRes)
	throws SearchException {
		// Add the equality search criteria to the query.

			//ssn critera
		SearchCriteria crit1 = new SearchCriteria();
		crit1.setFieldName(PatientQueryBuilderEnhanced.SSN);
		crit1.setValue(newRes.getSocialSecurityNumber());
		crit1.setOp(Operator.EQ);

		//provider criteria
		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName(PatientQueryBuilderEnhanced.PROVIDER);
		crit2.setValue(newRes.getProvider());
		crit2.setOp(Operator.EQ);

		//genderCode criteria
		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName(PatientQueryBuilderEnhanced.GENDER);
		crit3.setValue(newRes.getGenderCode());
		crit3.setOp(Operator.EQ);


		SearchCriteria crit4 = new SearchCriteria();
		crit4.setFieldName("id");
		crit4.setValue(newRes.getId());
		crit4.setOp(Operator.NE);
		//build the query using the search criteria
		return this.buildQuery(crit1, crit2, crit3,  crit4);
	}


    /**
     * Finds the patient whose id equals newRes's uniqueId, under the same provider. newRes's own
     * row is left out.
     */
    public IQuery residentMatchUniqueId1Enhanced(final Patient newRes)
	throws SearchException {

		  //Orig Id criteria

		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName("id");
		crit2.setValue(newRes.getUniqueId());
		crit2.setOp(Operator.EQ);

			//New ID criteria
		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName("id");
		crit3.setValue(newRes.getId());
		crit3.setOp(Operator.NE);

		SearchCriteria crit4 = new SearchCriteria();
		crit4.setFieldName(PatientQueryBuilderEnhanced.PROVIDER);
		crit4.setValue(newRes.getProvider());
		crit4.setOp(Operator.EQ);

		//build the query using the search criteria
		return this.buildQuery(crit2, crit3, crit4);
	}

   /**
    * Finds patients of the same provider whose uniqueId equals newRes's id. newRes is not left out
    * here.
    */
   public IQuery residentMatchUniqueId2Enhanced(final Patient newRes)
	throws SearchException {

		    // Orig id and DB id criteria
		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName("uniqueId");
		crit2.setValue(newRes.getId());
		crit2.setOp(Operator.EQ);


		SearchCriteria crit4 = new SearchCriteria();
		crit4.setFieldName(PatientQueryBuilderEnhanced.PROVIDER);
		crit4.setValue(newRes.getProvider());
		crit4.setOp(Operator.EQ);

		//build the query using the search criteria
		return this.buildQuery(crit2, crit4);
	}

    /**
     * Finds other patients of the same provider that share newRes's uniqueId.
     */
    public IQuery residentMatchUniqueId3Enhanced(final Patient newRes)
	throws SearchException {

		    // orig id criteria
		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName("uniqueId");
		crit2.setValue(newRes.getUniqueId());
		crit2.setOp(Operator.EQ);


		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName("id");
		crit3.setValue(newRes.getId());
		crit3.setOp(Operator.NE);

		SearchCriteria crit4 = new SearchCriteria();
		crit4.setFieldName(PatientQueryBuilderEnhanced.PROVIDER);
		crit4.setValue(newRes.getProvider());
		crit4.setOp(Operator.EQ);

		//build the query using the search criteria
		return this.buildQuery(crit2, crit3, crit4);
	}


   /**
    * Like residentMatchUniqueId1Enhanced, but newRes is not left out when its id equals its
    * uniqueId.
    */
   public IQuery residentMatchUniqueId4Enhanced(final Patient newRes)
	throws SearchException {

		    // id criteria
		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName("id");
		crit2.setValue(newRes.getUniqueId());
		crit2.setOp(Operator.EQ);


		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName(PatientQueryBuilderEnhanced.PROVIDER);
		crit3.setValue(newRes.getProvider());
		crit3.setOp(Operator.EQ);

		//build the query using the search criteria
		return this.buildQuery(crit2, crit3);
	}

  /**
   * Matches on birth date, race, gender and ethnicity under a different provider. The id criterion
   * is EQ, not NE, so only a row with newRes's own id can match.
   */
  public IQuery residentMatchedFacilityChangedEnhanced(final Patient newRes)
	throws SearchException {

		    //bdate criteria
		SearchCriteria crit1 = new SearchCriteria();
		crit1.setFieldName(PatientQueryBuilderEnhanced.BIRTHDATE);
		crit1.setValue(newRes.getBirthDate());
		crit1.setOp(Operator.EQ);

			//raceCode
		SearchCriteria crit2 = new SearchCriteria();
		crit2.setFieldName(PatientQueryBuilderEnhanced.RACE);
		crit2.setValue(newRes.getRaceCode());
		crit2.setOp(Operator.EQ);

			//gender
		SearchCriteria crit3 = new SearchCriteria();
		crit3.setFieldName(PatientQueryBuilderEnhanced.GENDER);
		crit3.setValue(newRes.getGenderCode());
		crit3.setOp(Operator.EQ);

			//provider criteria
		SearchCriteria crit4 = new SearchCriteria();
		crit4.setFieldName(PatientQueryBuilderEnhanced.PROVIDER);
		crit4.setValue(newRes.getProvider());
		// NE on the provider, which becomes p.id not equal to newRes's provider id.
		crit4.setOp(Operator.NE);

			// EthnicityCode
		SearchCriteria crit5 = new SearchCriteria();
		crit5.setFieldName(PatientQueryBuilderEnhanced.ETHNICITY);
		crit5.setValue(newRes.getEthnicityCode());
		crit5.setOp(Operator.EQ);


		SearchCriteria crit6 = new SearchCriteria();
		crit6.setFieldName("id");
		crit6.setValue(newRes.getId());
		crit6.setOp(Operator.EQ);

		//build the query using the search criteria
		return this.buildQuery(crit1, crit2, crit3, crit4, crit5, crit6);
	}
}
