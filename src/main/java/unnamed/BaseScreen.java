package unnamed;

/**
 * 子面板的基类，没有公共成员
 */
public abstract class BaseScreen {
}
