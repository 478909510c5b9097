package plus.sbs.DeshExpressPro;

/**
 * Immutable holder for a distributor's contact and location fields.
 */
public class Distributor {

	private String name;
	private String mobile;
	private String address;
	private String city;
	private String state;
	private String country;

	public Distributor(String name, String mobile, String address, String city, String state, String country) {

		this.name = name;
		this.mobile = mobile;
		this.address = address;
		this.city = city;
		this.state = state;
		this.country = country;

	}

	public String getName() {
		return name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}
}
