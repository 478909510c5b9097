package plus.sbs.DeshExpressPro;

public class Distributor {

	private String name;
	private String mobile;
	private String address;
	private String city;
	private String area;
	private String postCode;

	public Distributor(String name, String mobile, String address, String city, String area, String postCode) {

		this.name = name;
		this.mobile = mobile;
		this.address = address;
		this.city = city;
		this.area = area;
		this.postCode = postCode;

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

	public String getArea() {
		return area;
	}

	public String getPostCode() {
		return postCode;
	}
}
