/*
 * A data holder for one patient, linked to its facility through provider; besides plain accessors
 * it offers a case-insensitive name ordering, a display name built from the name parts, and a
 * shallow copy.
 */
package com.eldano.hospice.dao.dt;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;

import com.eldano.qutf.admin.model.patient.IPatient;

/**
 * Patient: a hospice patient (resident) of a facility. The form fields are read and written by
 * name through ResidentMap; names, numbers and the birth date are stored encrypted.
 */
public class Patient extends Audited implements Cloneable, IPatient
{
	private String id;
	private String lastName;
	private String firstName;
	private String middleInitial;
	private String suffix;
	private String socialSecurityNumber;
	private String medicareNumber;
	private String medicaidNumber;
	private String genderCode;
	/**
	 * birthDate is stored and returned by reference, so a caller changing a returned Date changes
	 * the patient.
	 */
	private Date birthDate;
	private String birthDateSubmitCode;
	private String raceCode;
	private String ethnicityCode;
	private String a0550;
	private String a1400;
	private int hideResident;
	private String medicalRecordNumber;
	private String uniqueId;
	private Provider provider;

	/**
	 * Orders patients by last name, then first name, without regard to case. A missing name sorts
	 * as an empty one.
	 */
	public static Comparator<Patient> PatientNameComparator = new Comparator<Patient>()
	{
		public int compare(Patient patient1, Patient patient2)
		{
			// Collator.getInstance gives a collator for the default locale, so names follow that
			// locale's ordering rules rather than char codes; a new one is made on each call.
			Collator collator = Collator.getInstance();
			// Both names are upper-cased first, so "smith" and "Smith" tie and the first names
			// decide: "ann" against "Bob" becomes "ANN" against "BOB", a negative result.
			int result = collator.compare(upperCase(patient1.getLastName()), upperCase(patient2.getLastName()));
			// Patients with equal last and first names compare as 0 whatever their ids, so a
			// TreeSet built with this comparator keeps only one of them.
			if (result == 0)
			{
				result = collator.compare(upperCase(patient1.getFirstName()), upperCase(patient2.getFirstName()));
			}
			return result;
		}
	};

	public static Comparator<Patient> getPatientComparator()
	{
		// Every call returns the same shared comparator instance.
		return PatientNameComparator;
	}

	private static String upperCase(String s)
	{
		// toUpperCase follows the default locale's rules.
		return s == null ? "" : s.toUpperCase();
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getMiddleInitial()
	{
		return middleInitial;
	}

	public void setMiddleInitial(String middleInitial)
	{
		this.middleInitial = middleInitial;
	}

	public String getSuffix()
	{
		return suffix;
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	public String getSocialSecurityNumber()
	{
		return socialSecurityNumber;
	}

	public void setSocialSecurityNumber(String socialSecurityNumber)
	{
		this.socialSecurityNumber = socialSecurityNumber;
	}

	public String getMedicareNumber()
	{
		return medicareNumber;
	}

	public void setMedicareNumber(String medicareNumber)
	{
		this.medicareNumber = medicareNumber;
	}

	public String getMedicaidNumber()
	{
		return medicaidNumber;
	}

	public void setMedicaidNumber(String medicaidNumber)
	{
		this.medicaidNumber = medicaidNumber;
	}

	public String getGenderCode()
	{
		return genderCode;
	}

	public void setGenderCode(String genderCode)
	{
		this.genderCode = genderCode;
	}

	public Date getBirthDate()
	{
		return birthDate;
	}

	public void setBirthDate(Date birthDate)
	{
		this.birthDate = birthDate;
	}

	public String getBirthDateSubmitCode()
	{
		return birthDateSubmitCode;
	}

	public void setBirthDateSubmitCode(String birthDateSubmitCode)
	{
		this.birthDateSubmitCode = birthDateSubmitCode;
	}

	public String getRaceCode()
	{
		return raceCode;
	}

	public void setRaceCode(String raceCode)
	{
		this.raceCode = raceCode;
	}

	public String getEthnicityCode()
	{
		return ethnicityCode;
	}

	public void setEthnicityCode(String ethnicityCode)
	{
		this.ethnicityCode = ethnicityCode;
	}

	public String getA0550()
	{
		return a0550;
	}

	public void setA0550(String a0550)
	{
		this.a0550 = a0550;
	}

	public String getA1400()
	{
		return a1400;
	}

	public void setA1400(String a1400)
	{
		this.a1400 = a1400;
	}

	public int getHideResident()
	{
		return hideResident;
	}

	public void setHideResident(int hideResident)
	{
		this.hideResident = hideResident;
	}

	public String getMedicalRecordNumber()
	{
		return medicalRecordNumber;
	}

	public void setMedicalRecordNumber(String medicalRecordNumber)
	{
		this.medicalRecordNumber = medicalRecordNumber;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public void setUniqueId(String uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public Provider getProvider()
	{
		return provider;
	}

	public void setProvider(Provider provider)
	{
		this.provider = provider;
	}

	/**
	 * The name as "last, first middle", e.g. "Lee, Ann M"; the first and middle parts only when
	 * there is a first name.
	 */
	public String getFullName()
	{
		StringBuilder sb = new StringBuilder(lastName == null ? "" : lastName);
		// An empty first name counts as missing: last "Lee", first "" and middle "M" give "Lee"; a
		// null last name with first "Ann" gives ", Ann".
		if (firstName != null && firstName.length() > 0)
		{
			sb.append(", ").append(firstName);
			if (middleInitial != null && middleInitial.length() > 0)
			{
				sb.append(" ").append(middleInitial);
			}
		}
		return sb.toString();
	}

	/**
	 * The patient's name as titles of HIS records show it: the full name.
	 */
	public String getAssessmentTitleName()
	{
		// Delegating keeps record titles in step with any change to getFullName.
		return getFullName();
	}

	/**
	 * A copy sharing the provider and the other values with this patient.
	 */
	@Override
	public Object clone()
	{
		try
		{
			// The result is an Object and must be cast to Patient; the Audited stamps are copied
			// along with the Patient fields.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Patient implements Cloneable, so this exception cannot occur here; wrapping it
			// unchecked spares callers a catch.
			throw new IllegalStateException(e);
		}
	}
}
