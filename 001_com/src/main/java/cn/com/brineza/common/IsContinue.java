/*
 * Prompts on standard output and reads lines from standard input until the reply is Y or N in
 * either case, returning true for Y and false for N; main is a small demo of one call.
 */
package cn.com.brineza.common;

import java.util.Scanner;

/**
 * 构建一个Scanner sc对象，提示并接收用户输入
 *
 */
public class IsContinue {
	/**
	 * 
	 * @param promptInfo 提示信息
	 * @param errorInfo 错误提示信息
	 * @return 输入Y返回true，输入N返回false
	 */
    public static boolean isContinue(String promptInfo, String errorInfo) {
        Scanner sc = new Scanner(System.in);                //构建一个Scanner对象，提示并接收用户输入
        System.out.print(promptInfo);
        String input = sc.nextLine();
        // The input is not trimmed, so a reply such as " y" counts as invalid and leads to another
        // prompt.
        if (input.equalsIgnoreCase("Y"))                    //如果用户输入是y或者Y，返回真
            return true;
        else if (input.equalsIgnoreCase("N"))                //如果用户输入是n或者N，返回假
            return false;
        else {
            System.out.println(errorInfo);
            return isContinue(promptInfo, errorInfo);        //如果用户输入是其他信息，递归调用
        }
    }

	public static void main(String[] args) {
		if(isContinue("警告，不要继续哦","错误：[输入不正确，请从新输入]\n")){
			System.out.println("继续了");
		}else{
			System.out.println("还是不继续算了");
		}
	}
}
