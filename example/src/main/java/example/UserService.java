package example;

import com.lorvafen.stone.annotation.Transactionable;
import com.lorvafen.stone.ibatis.IbatisService;
import com.lorvafen.stone.utils.Param;

import java.util.List;

/**
 * The users table, through the statements of user.xml.
 */
public class UserService extends IbatisService {

	public UserService() {
		setNamespace("user");
	}

	public List<Param> list() {
		return _list("list");
	}

	public void add(String name) {
		_insert("insert", name);
	}

	/** all of the names or, when one fails, none */
	@Transactionable
	public void addAll(String[] names) {
		for (String name : names) add(name);
	}
}
